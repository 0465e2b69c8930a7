package com.torrerio.shared.network

import kotlinx.serialization.Serializable

/** A single blocked number entry. */
@Serializable
data class BlockedDto(
    val number: String,
    val name: String = "",
    val date: String = "",
)
