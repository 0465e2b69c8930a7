package com.torrerio.shared.network

import kotlinx.serialization.Serializable

/**
 * Request for deleting messages.
 */
@Serializable
data class DeleteMessagesRequest(
    val ids: List<String>? = null,
    val peer: String? = null,
    val line: String? = null,
    val upTo: String? = null,
)
