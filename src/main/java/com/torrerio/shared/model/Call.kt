package com.torrerio.shared.model

/**
 * Equality covers every field, so one id in two states compares unequal.
 */
data class Call(
    val id: String,
    val peerNumber: String,
    val direction: Direction,
    val state: CallState,
    /** The lease this call belongs to, if any. */
    val fromLeaseId: String?,
)
