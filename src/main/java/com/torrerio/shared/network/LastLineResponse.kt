/*
 * Serializable response with a success flag defaulting to true and optional oid and number fields,
 * each null when absent.
 */
package com.torrerio.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class LastLineResponse(
    val success: Boolean = true,
    val oid: Long? = null,
    val number: String? = null,
)
