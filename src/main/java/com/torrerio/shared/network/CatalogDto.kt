/*
 * Serializable model of one catalog entry, decoded from JSON with kotlinx.serialization.
 */
package com.torrerio.shared.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * The JSON key number maps to e164, which is the only field without a default.
 */
@Serializable
data class CatalogDto(
    @SerialName("number") val e164: String,
    val areaCode: String? = null,
    val tier: String = "",
    val tierName: String = "",
    val selectionFee: SelectionFeeDto? = null
)
