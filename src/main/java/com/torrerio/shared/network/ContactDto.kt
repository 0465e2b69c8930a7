package com.torrerio.shared.network

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

/**
 * A saved contact. The keys are those of [ContactRequest]: phone, isFavorite and avatarUrl.
 */
@Serializable
data class ContactDto(
    val id: String,
    val firstName: String = "",
    val lastName: String = "",
    @SerialName("phone") val phoneNumber: String = "",
    @SerialName("isFavorite") val favorite: Boolean = false,
    @SerialName("avatarUrl") val photoUrl: String? = null,
)
