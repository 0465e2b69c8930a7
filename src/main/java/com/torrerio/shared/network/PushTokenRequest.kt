/*
 * Serializable payload holding a push token, with optional kind, env and lang fields.
 */
package com.torrerio.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class PushTokenRequest(
    val token: String,
    val kind: String? = null,
    val env: String? = null,
    val lang: String? = null,
)
