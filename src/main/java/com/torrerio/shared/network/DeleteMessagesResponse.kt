/*
 * Describes a message-deletion result; any field missing from the serialized input takes the
 * default shown.
 */
package com.torrerio.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class DeleteMessagesResponse(
    val success: Boolean = false,
    val deleted: Int = 0,
    val unread: Int = 0,
    val error: String? = null,
)
