/*
 * Serializable call request with from and to strings, both required because neither has a default.
 */
package com.torrerio.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class PlaceCallRequest(
    val from: String,
    val to: String,
)
