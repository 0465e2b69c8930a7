/*
 * Serializable payload with a lease id, an enabled flag and an optional forwardTo that defaults to
 * null.
 */
package com.torrerio.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class CallForwardingRequest(
    val leaseId: String,
    val enabled: Boolean,
    val forwardTo: String? = null,
)
