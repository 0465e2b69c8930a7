/*
 * Loads the SIP configuration from the API and converts it to a SipConfig, replacing its lines,
 * group note, state and minutesBackAt with values from the response. Any exception, including the
 * one thrown on an unusable response, comes back as a failed Result.
 */
package com.torrerio.shared.repository

import com.torrerio.shared.model.GroupMember
import com.torrerio.shared.model.SipConfig
import com.torrerio.shared.network.TorreRioApi

/**
 * SIP configuration, with the voice lines mapped to group members.
 */
class SipRepository(private val api: TorreRioApi) {

    suspend fun sipConfig(): Result<SipConfig> = runCatching {
        val response = api.sipConfig()
        val sip = response.sip
        // The call fails when success is false or the sip block is absent, and the API's error
        // text is used when present.
        if (!response.success || sip == null) {
            throw IllegalStateException(response.error ?: "SIP config unavailable")
        }
        // A line is default only when defaultOid is non-null and equals its oid. Blank notes
        // become null.
        sip.toDomain().copy(
            lines = response.lines.map { dto ->
                GroupMember(
                    oid = dto.oid,
                    e164 = dto.number,
                    display = formatUs(dto.number),
                    note = dto.note?.takeIf { it.isNotBlank() },
                    state = memberState(dto.state),
                    isDefault = response.defaultOid?.let { dto.oid == it } ?: false,
                    minutesBackAt = dto.minutesBackAt,
                )
            },
            groupNote = response.group?.note?.takeIf { it.isNotBlank() },
            state = memberState(response.state),
            minutesBackAt = response.minutesBackAt,
        )
    }
}
