/*
 * Serializable request body carrying a single Int amount field.
 */
package com.torrerio.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class AmountRequest(
    val amountMinor: Int
)
