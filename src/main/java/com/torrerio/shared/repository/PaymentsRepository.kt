/*
 * Wraps the payment calls of TorreRioApi so that each method returns a Result instead of throwing.
 * A response whose success flag is false becomes a failure carrying the server's error text, or a
 * fixed fallback message when that text is null.
 */
package com.torrerio.shared.repository

import com.torrerio.shared.model.Payment
import com.torrerio.shared.network.TorreRioApi

class PaymentsRepository(private val api: TorreRioApi) {

    suspend fun history(): Result<List<Payment>> = runCatching {
        // Copies each response entry field by field into the domain Payment, so an empty payments
        // list gives a successful empty list.
        api.paymentsHistory().payments.map {
            Payment(it.id, it.amount, it.currency, it.status, it.description, it.createdAt)
        }
    }

    suspend fun verifyPromo(code: String): Result<Int> = runCatching {
        val r = api.verifyPromo(code)
        if (!r.success) error(r.error ?: "Invalid promo")
        r.discountMinor
    }

    suspend fun sendReceipt(email: String): Result<Unit> = runCatching {
        val r = api.sendReceipt(email)
        if (!r.success) error(r.error ?: "Failed")
    }

    suspend fun upgrade(plan: String): Result<Unit> = runCatching {
        val r = api.upgrade(plan)
        if (!r.success) error(r.error ?: "Failed")
    }
}
