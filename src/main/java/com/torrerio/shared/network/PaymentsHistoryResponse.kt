/*
 * Serializable payment history reply; absent fields decode as success with an empty payment list.
 */
package com.torrerio.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class PaymentsHistoryResponse(
    val success: Boolean = true,
    val payments: List<PaymentDto> = emptyList(),
)
