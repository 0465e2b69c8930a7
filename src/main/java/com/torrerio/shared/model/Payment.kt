/*
 * Holds one payment's amount, currency, status, description and time as plain values.
 */
package com.torrerio.shared.model

data class Payment(
    val id: String,
    val amount: Double,
    val currency: String,
    val status: String,
    val description: String,
    val at: String,
)
