package com.torrerio.shared.model

/**
 * Current usage bundle.
 *
 * A null `*Included` means no included amount is known.
 */
data class Usage(
    val minutesUsed: Int,
    val minutesIncluded: Int?,
    val textsUsed: Int,
    val textsIncluded: Int?,
    val resetsOn: String?,
    val minutesUnlimited: Boolean = false,
    val textsUnlimited: Boolean = false,
    val lines: List<LineUsage> = emptyList(),
)
