package com.torrerio.shared.network

import kotlinx.serialization.Serializable

/**
 * Sign-in body. [account] is the e-mail address; device name and platform label the session.
 */
@Serializable
data class LoginRequest(
    val account: String,
    val password: String,
    val deviceName: String? = null,
    val platform: String? = null,
)
