/*
 * Serializable port-out data: any key absent from decoded JSON takes its default, so accountNumber
 * and pin stay null unless sent.
 */
package com.torrerio.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class PortOutDto(
    val feeUsd: Double = 3.0,
    val eligible: Boolean = true,
    val coolingOffMonths: Int = 0,
    val origin: String = "selected",
    val accountNumber: String? = null,
    val pin: String? = null
)
