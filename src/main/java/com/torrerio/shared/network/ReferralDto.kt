package com.torrerio.shared.network

import kotlinx.serialization.Serializable

/**
 * The user's referral code, the reward in whole dollars and how many friends joined.
 */
@Serializable
data class ReferralDto(
    val code: String? = null,
    val rewardUsd: Int? = null,
    val friendsJoined: Int? = null,
)
