/*
 * Decodes one session from JSON, reading lastActive from the created_at key.
 */
package com.torrerio.shared.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Absent keys decode to empty strings or false.
 */
@Serializable
data class SessionDto(
    val id: String = "",
    @SerialName("device_info") val device: String = "",
    @SerialName("ip_address") val ip: String = "",
    @SerialName("created_at") val lastActive: String = "",
    val current: Boolean = false
)
