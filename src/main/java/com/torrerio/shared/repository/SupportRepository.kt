/*
 * Sends support tickets and star ratings through the API. When the response's success flag is
 * false, the result fails with the API's error text, or "Failed" if there is none.
 */
package com.torrerio.shared.repository

import com.torrerio.shared.network.TorreRioApi

class SupportRepository(private val api: TorreRioApi) {
    suspend fun ticket(subject: String, message: String): Result<Unit> = runCatching {
        val response = api.supportTicket(subject, message)
        if (!response.success) error(response.error ?: "Failed")
    }

    suspend fun rate(stars: Int, comment: String?): Result<Unit> = runCatching {
        val response = api.supportRating(stars, comment)
        if (!response.success) error(response.error ?: "Failed")
    }
}
