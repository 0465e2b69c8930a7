/*
 * Serializable request carrying one required Long oid, which has no default value.
 */
package com.torrerio.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class SelectLineRequest(
    val oid: Long,
)
