/*
 * Describes a leased phone number for kotlinx.serialization, mapping snake_case JSON keys onto
 * Kotlin properties.
 */
package com.torrerio.shared.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * When decoding, only e164 must be present; every other key falls back to null or its declared
 * default.
 */
@Serializable
data class NumberDto(
    @SerialName("lease_id") val leaseId: String? = null,
    val e164: String,
    @SerialName("display_number") val displayNumber: String? = null,
    @SerialName("area_code") val areaCode: String? = null,
    @SerialName("lease_status") val status: String = "active",
    val origin: String = "selected",
    @SerialName("tier_name") val plan: String = "",
    val label: String? = null,
)
