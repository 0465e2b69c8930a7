/*
 * Serializable request holding a subject and a message, and both keys are required when decoding.
 */
package com.torrerio.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class TicketRequest(
    val subject: String,
    val message: String,
)
