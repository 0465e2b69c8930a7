/*
 * Carries a message-list reply; absent JSON fields default to success, zero counts, no messages.
 */
package com.torrerio.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class MessagesResponse(
    val success: Boolean = true,
    val total: Int = 0,
    val unread: Int = 0,
    val messages: List<MessageDto> = emptyList()
)
