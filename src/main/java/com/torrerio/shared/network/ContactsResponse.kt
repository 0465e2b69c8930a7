/*
 * Wraps a ContactDto list; when decoded, missing keys fall back to success true and an empty list.
 */
package com.torrerio.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class ContactsResponse(
    val success: Boolean = true,
    val contacts: List<ContactDto> = emptyList()
)
