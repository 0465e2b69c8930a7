/*
 * Serializable payload carrying one gid, which has no default, so decoding fails without it.
 */
package com.torrerio.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class SelectGroupRequest(val gid: Long)
