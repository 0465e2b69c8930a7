package com.torrerio.shared.model

/** One line's usage row. */
data class LineUsage(
    val oid: Long,
    val e164: String,
    val display: String,
    val note: String?,
    val usage: Usage,
)
