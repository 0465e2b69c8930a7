package com.torrerio.shared.network

import kotlinx.serialization.Serializable

/**
 * The e-mail verification code typed by the user.
 */
@Serializable
data class OtpRequest(val code: String)
