package com.torrerio.shared.network

import kotlinx.serialization.Serializable

/**
 * Absent fields decode as success true with no calls.
 */
@Serializable
data class VoiceHistoryResponse(
    val success: Boolean = true,
    val calls: List<CallLogDto> = emptyList(),
)
