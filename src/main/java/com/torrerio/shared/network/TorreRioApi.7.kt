package com.torrerio.shared.network

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody

/**
 * baseUrl is joined to each path with "/", so a trailing slash on it yields a double slash.
 */
class TorreRioApi(
    private val baseUrl: String,
    private val client: HttpClient,
) {
    suspend fun portOutInfo(leaseId: String): PortOutResponse =
        client.get("$baseUrl/api/mobile/numbers/$leaseId/port-out") { bearer(this) }.body()

    suspend fun blockedNumbers(): BlockedResponse =
        client.get("$baseUrl/api/numbers/blocked") { bearer(this) }.body()

    /**
     * body() decodes the response as ApiResult and throws if the body doesn't match that shape.
     */
    suspend fun blockNumber(number: String): ApiResult =
        client.post("$baseUrl/api/numbers/block") { bearer(this); setBody(NumberRequest(number)) }.body()

    suspend fun unblockNumber(number: String): ApiResult =
        client.post("$baseUrl/api/numbers/unblock") { bearer(this); setBody(NumberRequest(number)) }.body()

    suspend fun intl(): IntlResponse =
        client.get("$baseUrl/api/mobile/intl") { bearer(this) }.body()

    /**
     * amountMinor goes into AmountRequest unchecked, so zero or negative values reach the server.
     */
    suspend fun intlTopupIntent(amountMinor: Int): JsonObjectResponse =
        client.post("$baseUrl/api/mobile/intl/topup-intent") { bearer(this); setBody(AmountRequest(amountMinor)) }.body()

    suspend fun referral(): ReferralResponse =
        client.get("$baseUrl/api/mobile/referral") { bearer(this) }.body()
}
