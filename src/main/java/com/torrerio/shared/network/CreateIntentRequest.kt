/*
 * Serializable request body: amount, optional description, and payment method defaulting to
 * "card".
 */
package com.torrerio.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class CreateIntentRequest(
    val amount: Double,
    val description: String? = null,
    val paymentMethod: String = "card",
)
