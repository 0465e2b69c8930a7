/*
 * Serializable list of blocked entries; a missing success decodes as true and a missing blocked
 * decodes as an empty list.
 */
package com.torrerio.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class BlockedResponse(
    val success: Boolean = true,
    val blocked: List<BlockedDto> = emptyList(),
)
