/*
 * Serializable value where newPhoneNumber defaults to null and idempotencyKey must be supplied.
 */
package com.torrerio.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class ChangeRequest(
    val newPhoneNumber: String? = null,
    val idempotencyKey: String
)
