package com.torrerio.shared.model

/** Result of a change-number swap. `requiresPayment` → pay via clientSecret. */
data class ChangeNumberResult(
    val requiresPayment: Boolean,
    val newNumber: String?,
    val opId: String,
    val feeMinor: Int,
    val clientSecret: String?,
)
