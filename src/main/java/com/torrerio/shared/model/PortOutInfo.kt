/*
 * Holds port-out fee, eligibility, cooling-off months and origin, plus a nullable account number
 * and PIN.
 */
package com.torrerio.shared.model

data class PortOutInfo(
    val feeUsd: Double,
    val eligible: Boolean,
    val coolingOffMonths: Int,
    val origin: NumberOrigin,
    val accountNumber: String?,
    val pin: String?,
)
