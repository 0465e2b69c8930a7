/*
 * Carries voice settings decoded with kotlinx.serialization.
 */
package com.torrerio.shared.network

import kotlinx.serialization.Serializable

/**
 * Each field has a default, so keys missing from the payload decode to these values rather than
 * failing.
 */
@Serializable
data class VoiceSettingsResponse(
    val success: Boolean = true,
    val leaseId: String? = null,
    val number: String? = null,
    val callMode: String = "personal",
    val vmEnabled: Boolean = true,
    val ringSeconds: Int = 25,
    val greetingType: String = "default",
    val greetingText: String? = null,
)
