/*
 * Wraps a single promo code string as a serializable request body.
 */
package com.torrerio.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class PromoRequest(val code: String)
