package com.torrerio.shared.network

import kotlinx.serialization.Serializable

/**
 * @property comment optional free-text accompanying the rating.
 */
@Serializable
data class RatingRequest(
    val stars: Int,
    val comment: String? = null,
)
