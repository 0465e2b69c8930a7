package com.torrerio.shared.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * One payment of the history; createdAt reads from created_at.
 */
@Serializable
data class PaymentDto(
    val id: String = "",
    val amount: Double = 0.0,
    val currency: String = "USD",
    val status: String = "",
    val description: String = "",
    @SerialName("created_at") val createdAt: String = "",
)
