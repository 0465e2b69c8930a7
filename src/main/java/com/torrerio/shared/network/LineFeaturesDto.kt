/*
 * Feature flags nested in LineDto; voicemail decodes as false when absent.
 */
package com.torrerio.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class LineFeaturesDto(
    val voicemail: Boolean = false,
)
