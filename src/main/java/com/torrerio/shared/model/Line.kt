package com.torrerio.shared.model

/**
 * One entry of the line model. [voicemail] defaults to false when absent; [note] is the per-line
 * label (null = unnamed).
 */
data class Line(
    val oid: Long,
    val e164: String,
    val display: String,
    val state: LineState,
    val current: Boolean,
    val elsewhere: Boolean,
    val voicemail: Boolean = false,
    val note: String? = null,
)
