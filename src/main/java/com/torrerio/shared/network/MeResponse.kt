/*
 * Serializable reply with a success flag, an optional UserDto and an optional error; absent fields
 * take their defaults.
 */
package com.torrerio.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class MeResponse(
    val success: Boolean = true,
    val user: UserDto? = null,
    val error: String? = null,
)
