package com.torrerio.shared.model

/** Authenticated user profile. */
data class User(
    val id: String,
    val email: String,
    val firstName: String,
    val lastName: String,
    val displayName: String,
    val plan: String,
    val emailVerified: Boolean,
)
