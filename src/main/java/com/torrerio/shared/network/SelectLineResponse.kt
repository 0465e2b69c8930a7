/*
 * Serializable result with a success flag defaulting to true, an optional line and an optional
 * error.
 */
package com.torrerio.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class SelectLineResponse(
    val success: Boolean = true,
    val line: LineDto? = null,
    val error: String? = null,
)
