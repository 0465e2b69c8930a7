/*
 * Serializable port-in request whose phone number, carrier, account number and PIN are all
 * required.
 */
package com.torrerio.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class PortInRequest(
    val phoneNumber: String,
    val carrier: String,
    val accountNumber: String,
    val pin: String,
)
