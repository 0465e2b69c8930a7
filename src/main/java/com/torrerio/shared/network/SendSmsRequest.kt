package com.torrerio.shared.network

import kotlinx.serialization.Serializable

/**
 * One outbound SMS request: sender, recipient and message text.
 */
@Serializable
data class SendSmsRequest(
    val from: String,
    val to: String,
    val body: String,
)
