/*
 * Models a serializable usage reply with minute and text amounts, per-line usage, and optional
 * reset and error text.
 */
package com.torrerio.shared.network

import kotlinx.serialization.Serializable

/**
 * Every property has a default, so keys absent on decode take that default, and a missing success
 * reads as true.
 */
@Serializable
data class UsageResponse(
    val success: Boolean = true,
    val resetsOn: String? = null,
    val minutes: UsageAmountDto = UsageAmountDto(),
    val texts: UsageAmountDto = UsageAmountDto(),
    val error: String? = null,
    val lines: List<LineUsageDto> = emptyList(),
)
