package com.torrerio.shared.model

/** Per-lease call and voicemail settings. */
data class VoiceSettings(
    val leaseId: String,
    val callMode: String,
    val vmEnabled: Boolean,
    val ringSeconds: Int,
    val greetingType: String,
    val greetingText: String?,
)
