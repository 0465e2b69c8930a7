package com.torrerio.shared.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SIP account of the signed-in user: registrar domain, WebSocket URL and credentials.
 */
@Serializable
data class SipDto(
    val domain: String = "",
    @SerialName("wss_url") val wssUrl: String = "",
    val username: String = "",
    val password: String = "",
    @SerialName("display_name") val displayName: String = "",
)
