package com.torrerio.shared.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * International-dialing runtime gate.
 */
@Serializable
data class IntlResponse(
    val success: Boolean = true,
    @SerialName("dialingLive") val enabled: Boolean = false,
    val balanceMinor: Int = 0,
    val dailyCapMinor: Int = 0,
)
