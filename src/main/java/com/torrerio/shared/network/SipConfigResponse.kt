package com.torrerio.shared.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * SIP configuration returned by the server.
 *
 * Only [success] is required when parsing; every other field has a default.
 */
@Serializable
data class SipConfigResponse(
    val success: Boolean,
    val sip: SipDto? = null,
    val error: String? = null,
    val lines: List<SipLineDto> = emptyList(),
    @SerialName("default_oid") val defaultOid: Long? = null,
    val group: SipGroupDto? = null,
    // Defaults to "standby" when the field is absent.
    val state: String = "standby",
    @SerialName("minutes_back_at") val minutesBackAt: String? = null,
)
