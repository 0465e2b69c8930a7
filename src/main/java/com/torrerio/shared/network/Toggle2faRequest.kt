/*
 * Serializable payload holding the single required enabled flag.
 */
package com.torrerio.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class Toggle2faRequest(
    val enabled: Boolean,
)
