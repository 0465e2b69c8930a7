/*
 * Holds e164 and id strings; without defaults, decoding fails if either is absent.
 */
package com.torrerio.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class NewNumberDto(
    val e164: String,
    val id: String
)
