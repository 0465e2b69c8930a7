package com.torrerio.shared.network

import kotlinx.serialization.Serializable

/**
 * The group the SIP lines belong to; note is its label.
 */
@Serializable
data class SipGroupDto(
    val note: String? = null,
)
