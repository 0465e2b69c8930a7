package com.torrerio.shared.network

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody

// Suspending calls that post or get JSON from the payments, promo, receipt,
// subscription and support endpoints; each request carries the bearer token
// when one is available.
class TorreRioApi(
    private val baseUrl: String,
    private val tokenProvider: () -> String?,
    private val client: HttpClient = HttpClientFactory.create(),
) {
    /**
     * The amount and description go into the body as given; description stays null unless the
     * caller passes one.
     */
    suspend fun createPaymentIntent(amount: Double, description: String? = null): JsonObjectResponse =
        client.authed().post("$baseUrl/api/payments/create-intent") { bearer(); setBody(CreateIntentRequest(amount, description)) }.body()

    suspend fun paymentsHistory(): PaymentsHistoryResponse =
        client.authed().get("$baseUrl/api/payments/history") { bearer() }.body()

    suspend fun verifyPromo(code: String): PromoResponse =
        client.authed().post("$baseUrl/api/payments/verify-promo") { bearer(); setBody(PromoRequest(code)) }.body()

    suspend fun sendReceipt(email: String): ApiResult =
        client.authed().post("$baseUrl/api/payments/send-receipt") { bearer(); setBody(EmailRequest(email)) }.body()

    suspend fun upgrade(plan: String): ApiResult =
        client.authed().post("$baseUrl/api/subscriptions/upgrade") { bearer(); setBody(UpgradeRequest(plan)) }.body()

    suspend fun supportTicket(subject: String, message: String): ApiResult =
        client.authed().post("$baseUrl/api/support/ticket") { bearer(); setBody(TicketRequest(subject, message)) }.body()

    /**
     * Stars are sent without any range check here, and a null comment is passed through unchanged.
     */
    suspend fun supportRating(stars: Int, comment: String?): ApiResult =
        client.authed().post("$baseUrl/api/support/rating") { bearer(); setBody(RatingRequest(stars, comment)) }.body()

    private fun HttpRequestBuilder.bearer() {
        // The provider is called on every request, so a refreshed token applies to the next call;
        // when it returns null, no Authorization header is added and the request goes out without
        // one.
        tokenProvider()?.let { header("Authorization", "Bearer $it") }
    }

    // Returns the client unchanged.
    private fun HttpClient.authed(): HttpClient = this
}
