/*
 * Serializable request body holding one required oid; decoding fails when oid is absent.
 */
package com.torrerio.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class GroupDefaultRequest(
    val oid: Long,
)
