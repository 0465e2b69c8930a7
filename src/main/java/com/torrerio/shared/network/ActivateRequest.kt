/*
 * Serializable request body carrying a single lease identifier string.
 */
package com.torrerio.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class ActivateRequest(
    val leaseId: String
)
