package com.torrerio.shared.network

import kotlinx.serialization.Serializable

/**
 * Capability flags of a features response.
 */
@Serializable
data class FeaturesResponse(
    val success: Boolean = true,
    val sms: Boolean = false,
    val smsLines: List<String> = emptyList(),
)
