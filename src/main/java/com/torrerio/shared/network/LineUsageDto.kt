package com.torrerio.shared.network

import kotlinx.serialization.Serializable

/**
 * One line's usage row; only oid and number are required.
 */
@Serializable
data class LineUsageDto(
    val oid: Long,
    val number: String,
    val note: String? = null,
    val minutes: UsageAmountDto = UsageAmountDto(),
    val texts: UsageAmountDto = UsageAmountDto(),
    val resetsOn: String? = null,
)
