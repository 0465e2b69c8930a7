/*
 * Wraps the session list; absent keys default to success true and no sessions.
 */
package com.torrerio.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class SessionsResponse(
    val success: Boolean = true,
    val sessions: List<SessionDto> = emptyList()
)
