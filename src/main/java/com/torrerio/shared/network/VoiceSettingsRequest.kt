package com.torrerio.shared.network

import kotlinx.serialization.Serializable

/**
 * Every field is nullable and defaults to null. A null field is only written
 * when the encoder is configured to encode default values.
 */
@Serializable
data class VoiceSettingsRequest(
    val callMode: String? = null,
    val vmEnabled: Boolean? = null,
    val ringSeconds: Int? = null,
    val greetingType: String? = null,
    val greetingText: String? = null,
)
