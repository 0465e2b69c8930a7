/*
 * Serializable reservation reply in which only success is required; absent JSON fields decode to
 * null, or false for idempotent.
 */
package com.torrerio.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class ReserveResponse(
    val success: Boolean,
    val leaseId: String? = null,
    val number: String? = null,
    val reservedUntil: String? = null,
    val idempotent: Boolean = false,
    val error: String? = null,
)
