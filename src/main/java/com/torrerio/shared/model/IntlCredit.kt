package com.torrerio.shared.model

/** International credit. Amounts in minor units. */
data class IntlCredit(
    val enabled: Boolean,
    val balanceMinor: Int,
    val dailyCapMinor: Int,
)
