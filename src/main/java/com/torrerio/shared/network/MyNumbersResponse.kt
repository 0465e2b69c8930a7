/*
 * Number-list reply; absent fields default to success with no numbers.
 */
package com.torrerio.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class MyNumbersResponse(
    val success: Boolean = true,
    val numbers: List<NumberDto> = emptyList()
)
