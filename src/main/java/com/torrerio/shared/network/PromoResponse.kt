/*
 * Holds a promo outcome; absent fields decode as failure, zero discount and no error.
 */
package com.torrerio.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class PromoResponse(
    val success: Boolean = false,
    val discountMinor: Int = 0,
    val error: String? = null,
)
