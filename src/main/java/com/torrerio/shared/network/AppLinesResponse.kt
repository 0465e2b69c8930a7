/*
 * Serializable API response carrying lists of lines and groups, a success flag and an optional
 * error.
 */
package com.torrerio.shared.network

import kotlinx.serialization.Serializable

/**
 * Defaults let kotlinx.serialization decode payloads that omit any of these fields.
 */
@Serializable
data class AppLinesResponse(
    val success: Boolean = true,
    val lines: List<LineDto> = emptyList(),
    val groups: List<GroupDto> = emptyList(),
    val error: String? = null
)
