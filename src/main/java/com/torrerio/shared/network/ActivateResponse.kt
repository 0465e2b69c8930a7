/*
 * Serializable reply: a required success flag, while lease, status and error default to null when
 * omitted.
 */
package com.torrerio.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class ActivateResponse(
    val success: Boolean,
    val leaseId: String? = null,
    val status: String? = null,
    val error: String? = null
)
