package com.torrerio.shared.model

/**
 * One member of a line group.
 *
 * [minutesBackAt] is the time at which the member's minutes return, or null when not set.
 */
data class GroupMember(
    val oid: Long,
    val e164: String,
    val display: String,
    val note: String?,
    val state: MemberState,
    val isDefault: Boolean,
    val minutesBackAt: String? = null,
)
