/*
 * Decodes one message record with kotlinx.serialization, mapping snake_case JSON keys onto Kotlin
 * properties.
 */
package com.torrerio.shared.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * Key received_at fills createdAt and normalized_status fills status; only id lacks a default.
 */
@Serializable
data class MessageDto(
    val id: String,
    @SerialName("lease_id") val leaseId: String? = null,
    val direction: String = "inbound",
    @SerialName("from_number") val fromNumber: String = "",
    @SerialName("to_number") val toNumber: String = "",
    val body: String = "",
    @SerialName("received_at") val createdAt: String = "",
    @SerialName("normalized_status") val status: String? = null,
    val read: Boolean = false,
)
