package com.torrerio.shared.model

/**
 * One group as the catalog reports it. [note] is the per-group label (null = unlabeled).
 */
data class LineGroup(
    val gid: Long,
    val note: String?,
    val members: List<GroupMember>,
    val current: Boolean,
    val elsewhere: Boolean,
    val active: Boolean,
)
