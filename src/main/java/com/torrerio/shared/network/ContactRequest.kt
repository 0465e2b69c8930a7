/*
 * Carries one contact's fields as a kotlinx-serializable body.
 */
package com.torrerio.shared.network

import kotlinx.serialization.Serializable

/**
 * Only firstName and phone lack defaults, so callers must always supply both.
 */
@Serializable
data class ContactRequest(
    val firstName: String,
    val lastName: String = "",
    val phone: String,
    val email: String? = null,
    val company: String? = null,
    val isFavorite: Boolean = false,
    val avatarUrl: String? = null
)
