/*
 * Serializable record of one line, with its feature flags nested in an optional LineFeaturesDto.
 */
package com.torrerio.shared.network

import kotlinx.serialization.Serializable

/**
 * Decoding requires only oid and number; any field missing from the input takes the default shown
 * here.
 */
@Serializable
data class LineDto(
    val oid: Long,
    val number: String,
    val plan: String? = null,
    val status: String = "active",
    val current: Boolean = false,
    val elsewhere: Boolean = false,
    val features: LineFeaturesDto? = null,
    val note: String? = null,
    val state: String? = null,
)
