/*
 * Pairs the old and new password strings in one kotlinx-serializable value.
 */
package com.torrerio.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class ChangePasswordRequest(
    val oldPassword: String,
    val newPassword: String
)
