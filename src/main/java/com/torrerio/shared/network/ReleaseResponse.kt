/*
 * Serializable payload whose fields default to success true and a null release when absent.
 */
package com.torrerio.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class ReleaseResponse(
    val success: Boolean = true,
    val release: ReleaseDto? = null
)
