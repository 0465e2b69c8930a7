/*
 * Serializable request with a required peer and an optional line, null by default.
 */
package com.torrerio.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class MarkReadRequest(
    val peer: String,
    val line: String? = null,
)
