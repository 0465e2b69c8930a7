/*
 * Serializable request body that carries one plan name as a string.
 */
package com.torrerio.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class UpgradeRequest(val plan: String)
