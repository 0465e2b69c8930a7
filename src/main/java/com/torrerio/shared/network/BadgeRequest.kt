package com.torrerio.shared.network

import kotlinx.serialization.Serializable

/**
 * The app icon's badge count.
 */
@Serializable
data class BadgeRequest(val count: Int)
