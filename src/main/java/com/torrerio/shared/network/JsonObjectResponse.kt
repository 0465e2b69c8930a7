/*
 * Serializable response with a success flag defaulting to true and an optional client secret or
 * error, each null when absent.
 */
package com.torrerio.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class JsonObjectResponse(
    val success: Boolean = true,
    val clientSecret: String? = null,
    val error: String? = null,
)
