/*
 * Immutable value type holding SIP credentials and display name, plus optional group lines, group
 * note and member state.
 */
package com.torrerio.shared.model

/**
 * Only the five string fields are required; the rest default to an empty list, null or STANDBY.
 */
data class SipConfig(
    val domain: String,
    val wssUrl: String,
    val username: String,
    val password: String,
    val displayName: String,
    val lines: List<GroupMember> = emptyList(),
    val groupNote: String? = null,
    val state: MemberState = MemberState.STANDBY,
    val minutesBackAt: String? = null,
)
