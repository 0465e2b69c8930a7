package com.torrerio.shared.network

import kotlinx.serialization.Serializable

/**
 * Sign-up body; referralCode stays null when the user entered none.
 */
@Serializable
data class RegisterRequest(
    val email: String,
    val password: String,
    val firstName: String,
    val lastName: String,
    val referralCode: String? = null,
)
