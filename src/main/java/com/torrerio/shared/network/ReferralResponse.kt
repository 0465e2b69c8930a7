package com.torrerio.shared.network

import kotlinx.serialization.Serializable

/**
 * A missing referral block decodes as null.
 */
@Serializable
data class ReferralResponse(
    val success: Boolean = true,
    val referral: ReferralDto? = null,
)
