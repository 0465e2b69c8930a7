/*
 * Serializable request carrying one required e164 string, which has no default value.
 */
package com.torrerio.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class ReserveRequest(
    val e164: String
)
