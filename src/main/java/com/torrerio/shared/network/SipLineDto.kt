/*
 * Carries one SIP line through kotlinx.serialization, where keys absent from the input take the
 * declared defaults.
 */
package com.torrerio.shared.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

@Serializable
data class SipLineDto(
    val oid: Long,
    val number: String,
    val note: String? = null,
    val state: String = "standby",
    @SerialName("minutes_back_at") val minutesBackAt: String? = null,
)
