package com.torrerio.shared.network

import kotlinx.serialization.Serializable

/**
 * Shared API models
 */

@Serializable
data class ApiResult(
    val success: Boolean = true,
    val error: String? = null
)
