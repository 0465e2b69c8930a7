package com.torrerio.shared.network

import kotlinx.serialization.Serializable

/**
 * The signed-in user as the server sends it; only id and email are required.
 */
@Serializable
data class UserDto(
    val id: String,
    val email: String,
    val firstName: String = "",
    val lastName: String = "",
    val displayName: String = "",
    val plan: String = "",
    val emailVerified: Boolean = false,
)
