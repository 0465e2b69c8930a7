/*
 * Serializable call forwarding status; missing fields decode to success, disabled, no target.
 */
package com.torrerio.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class CallForwardingResponse(
    val success: Boolean = true,
    val enabled: Boolean = false,
    val forwardTo: String? = null,
)
