/*
 * Carries optional profile fields for serialization; each defaults to null, so any subset may be
 * given.
 */
package com.torrerio.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class ProfileRequest(
    val firstName: String? = null,
    val lastName: String? = null,
    val language: String? = null,
    val timezone: String? = null,
)
