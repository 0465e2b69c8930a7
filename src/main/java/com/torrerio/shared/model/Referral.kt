/*
 * Holds a referral code, which may be null, with its rewardMinor value and count.
 */
package com.torrerio.shared.model

data class Referral(val code: String?, val rewardMinor: Int, val count: Int)
