/*
 * Serializable result holding a success flag that defaults to true, plus an optional group and an
 * optional error.
 */
package com.torrerio.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class SelectGroupResponse(
    val success: Boolean = true,
    val group: GroupDto? = null,
    val error: String? = null,
)
