/*
 * Decodes one group member from JSON, using defaults for absent optional fields.
 */
package com.torrerio.shared.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A missing state decodes as "standby"; the JSON key is_default fills isDefault.
 */
@Serializable
data class GroupMemberDto(
    val oid: Long,
    val number: String,
    val note: String? = null,
    val state: String = "standby",
    @SerialName("is_default") val isDefault: Boolean = false,
)
