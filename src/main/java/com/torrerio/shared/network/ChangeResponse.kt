package com.torrerio.shared.network

import kotlinx.serialization.Serializable

/**
 * DTO response for the number-change endpoints. Only `success` is required;
 * every other field falls back to its default when absent from the JSON.
 */

@Serializable
internal data class ChangeResponse(
    val success: Boolean,
    val requiresPayment: Boolean = false,
    val clientSecret: String? = null,
    val op: ChangeOpDto? = null,
    val newNumber: NewNumberDto? = null,
    val error: String? = null,
    val code: String? = null,
)
