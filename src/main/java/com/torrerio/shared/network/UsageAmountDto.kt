/*
 * Serializable usage amount; fields missing from the input fall back to zero used, null included,
 * and unlimited false.
 */
package com.torrerio.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class UsageAmountDto(
    val used: Int = 0,
    val included: Int? = null,
    val unlimited: Boolean = false,
)
