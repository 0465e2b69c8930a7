package com.torrerio.shared.network

import kotlinx.serialization.Serializable

/**
 * Request object carrying a single email address.
 */
@Serializable
data class EmailRequest(val email: String)
