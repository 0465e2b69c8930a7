package com.torrerio.shared.model

/** A purchasable number from the catalogue. */
data class CatalogNumber(
    val e164: String,
    val display: String,
    val areaCode: String,
    val tier: String,
    val priceMinor: Int,
    val currency: String,
)
