/*
 * Serializable response that wraps a list of CatalogDto entries.
 */
package com.torrerio.shared.network

import kotlinx.serialization.Serializable

/**
 * Missing keys decode as success, with a total of zero and an empty catalog.
 */
@Serializable
data class CatalogResponse(
    val success: Boolean = true,
    val total: Int = 0,
    val catalog: List<CatalogDto> = emptyList()
)
