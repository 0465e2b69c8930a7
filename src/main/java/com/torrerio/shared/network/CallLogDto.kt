package com.torrerio.shared.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// ─── CallLogDto ───────────────────────────────────────────────────────────────

@Serializable
data class CallLogDto(
    val id: String = "",
    val direction: String = "outbound",
    @SerialName("from_number") val fromNumber: String = "",
    @SerialName("to_number") val toNumber: String = "",
    val status: String = "",
    @SerialName("duration_sec") val durationSec: Int = 0,
    @SerialName("created_at") val createdAt: String = "",
    @SerialName("voicemail_id") val voicemailId: String? = null,
    @SerialName("voicemail_sec") val voicemailSec: Int? = null,
    @SerialName("voicemail_read") val voicemailRead: Boolean? = null,
    @SerialName("line_number") val lineNumber: String? = null,
)
