/*
 * Serializable group record where only gid is required; fields missing from input decode to their
 * defaults, such as status "active" and an empty member list.
 */
package com.torrerio.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class GroupDto(
    val gid: Long,
    val note: String? = null,
    val status: String = "active",
    val members: List<GroupMemberDto> = emptyList(),
    val current: Boolean = false,
    val elsewhere: Boolean = false,
)
