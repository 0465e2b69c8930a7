package com.torrerio.shared.model

/**
 * A call-log entry. `voicemailId` and `voicemailSec` describe an attached
 * voicemail, `voicemailRead` whether it has been heard, and `lineNumber`
 * the line the call was on.
 */
data class CallLogEntry(
    val id: String,
    val direction: Direction,
    val peerNumber: String,
    val status: String,
    val durationSec: Int,
    val at: String,
    val voicemailId: String? = null,
    val voicemailSec: Int = 0,
    val voicemailRead: Boolean = true,
    val lineNumber: String? = null,
)
