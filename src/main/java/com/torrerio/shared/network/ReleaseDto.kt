package com.torrerio.shared.network

import kotlinx.serialization.Serializable

/**
 * The latest Android release: version, download URL and size in bytes, release notes (also in
 * English), and whether the update is required.
 */
@Serializable
data class ReleaseDto(
    val versionCode: Int = 0,
    val versionName: String = "",
    val url: String = "",
    val size: Long = 0,
    val notes: String = "",
    val notesEn: String = "",
    val required: Boolean = false,
)
