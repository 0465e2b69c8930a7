/*
 * Serializable reply with a success flag and updated and unread counts, defaulting to true and
 * zero.
 */
package com.torrerio.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class MarkReadResponse(
    val success: Boolean = true,
    val updated: Int = 0,
    val unread: Int = 0,
)
