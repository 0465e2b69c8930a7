/*
 * Serializable request body that carries only one number string.
 */
package com.torrerio.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class NumberRequest(val number: String)
