/*
 * Response envelope: decoding an empty JSON object gives success true, with portOut and error left
 * null.
 */
package com.torrerio.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class PortOutResponse(
    val success: Boolean = true,
    val portOut: PortOutDto? = null,
    val error: String? = null
)
