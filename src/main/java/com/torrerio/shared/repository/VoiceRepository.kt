package com.torrerio.shared.repository

import com.torrerio.shared.model.CallForwarding
import com.torrerio.shared.model.CallLogEntry
import com.torrerio.shared.model.Direction
import com.torrerio.shared.model.VoiceSettings
import com.torrerio.shared.network.CallForwardingRequest
import com.torrerio.shared.network.CallLogDto
import com.torrerio.shared.network.TorreRioApi
import com.torrerio.shared.network.VoiceSettingsRequest
import com.torrerio.shared.platform.RecordCache

/** Call history, voicemail, call forwarding and voice settings; the call history is cached locally. */
class VoiceRepository(private val api: TorreRioApi, private val records: RecordCache) {

    // The history is shown as CallLogEntry; the cache stores the raw DTOs (serializable).
    private fun CallLogDto.toEntry() = CallLogEntry(
        id = id,
        direction = if (direction.equals("inbound", true)) Direction.INBOUND else Direction.OUTBOUND,
        peerNumber = if (direction.equals("inbound", true)) fromNumber else toNumber,
        status = status,
        durationSec = durationSec,
        at = createdAt,
        voicemailId = voicemailId,
        voicemailSec = voicemailSec ?: 0,
        voicemailRead = voicemailRead ?: true, // treat as read if missing
        lineNumber = lineNumber,
    )

    /** Last call history from the local cache, or null if nothing is cached. */
    fun cachedHistory(): List<CallLogEntry>? =
        records.get("calls", CALLS_SER)?.map { it.toEntry() }

    /** Network refresh; writes the cache on success (returns a failure and keeps the old cache on error). */
    suspend fun history(): Result<List<CallLogEntry>> = runCatching {
        val calls = api.voiceHistory().calls
        // Written only after the fetch succeeds and before mapping; an exception from the API
        // leaves the previous cache as it was.
        records.put("calls", CALLS_SER, calls)
        calls.map { it.toEntry() }
    }

    /** Marks the voicemail read in the cached history first, then on the server. */
    suspend fun markVoicemailRead(id: String) = runCatching {
        val cached = records.get("calls", CALLS_SER)
        // Rewrites the cache only when some entry for this voicemail is not yet true; a null flag
        // counts as unread here, so it is set to true explicitly.
        if (cached != null && cached.any { it.voicemailId == id && it.voicemailRead != true }) {
            records.put(
                "calls", CALLS_SER,
                cached.map { if (it.voicemailId == id) it.copy(voicemailRead = true) else it },
            )
        }
        // The cache is already updated, so if this call fails the history still shows the
        // voicemail as read while the result is a failure.
        val r = api.markVoicemailRead(id)
        // error() throws, and runCatching turns that into a failed Result with the server's
        // message, or "Failed" when the server gives none.
        if (!r.success) error(r.error ?: "Failed")
    }

    suspend fun callForwarding(leaseId: String): Result<CallForwarding> = runCatching {
        api.callForwarding(leaseId).let { CallForwarding(it.enabled, it.forwardTo) }
    }

    suspend fun setCallForwarding(
        leaseId: String,
        enabled: Boolean,
        forwardTo: String,
    ) = runCatching {
        val r = api.setCallForwarding(
            CallForwardingRequest(leaseId, enabled, forwardTo),
        )
        if (!r.success) error(r.error ?: "Save failed")
    }

    suspend fun placeCall(from: String, to: String) = runCatching {
        val r = api.placeCall(from, to)
        if (!r.success) error(r.error ?: "Call failed")
    }

    suspend fun voiceSettings(leaseId: String): Result<VoiceSettings> = runCatching {
        api.voiceSettings(leaseId).let {
            // If the response has no leaseId, the requested one is used instead.
            VoiceSettings(
                it.leaseId ?: leaseId, it.callMode, it.vmEnabled, it.ringSeconds,
                it.greetingType, it.greetingText,
            )
        }
    }

    /**
     * Each setting defaults to null; arguments left out go into the request as null.
     */
    suspend fun setVoiceSettings(
        leaseId: String,
        callMode: String? = null,
        vmEnabled: Boolean? = null,
        ringSeconds: Int? = null,
    ) = runCatching {
        val r = api.setVoiceSettings(
            leaseId,
            VoiceSettingsRequest(callMode, vmEnabled, ringSeconds),
        )
        if (!r.success) error(r.error ?: "Save failed")
    }
}
