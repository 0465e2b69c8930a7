/*
 * Serializable fee holding a minor-unit amount, currency code and display text.
 */
package com.torrerio.shared.network

import kotlinx.serialization.Serializable

/**
 * Every field has a default, so decoding succeeds when keys are absent.
 */
@Serializable
data class SelectionFeeDto(
    val minor: Int = 0,
    val currency: String = "USD",
    val display: String = "",
)
