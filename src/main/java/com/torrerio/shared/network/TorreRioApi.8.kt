package com.torrerio.shared.network

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody

// This file holds the calls that fetch SMS history, features and contacts
// and that send SMS or change contacts over HTTP.
// Members used here but declared elsewhere in the class:
//   private fun bearer(builder: HttpRequestBuilder)
class TorreRioApi(
    private val baseUrl: String,
    private val client: HttpClient,
) {

    suspend fun smsHistory(): MessagesResponse =
        client.get("$baseUrl/api/sms/history") { bearer(this) }.body()

    suspend fun sendSms(from: String, to: String, body: String): ApiResult =
        client.post("$baseUrl/api/sms/send") {
            bearer(this)
            // Sending an object with setBody needs a serializer such as ContentNegotiation
            // installed on the client, or the request fails.
            setBody(SendSmsRequest(from = from, to = to, body = body))
        }.body()

    suspend fun features(): FeaturesResponse =
        client.get("$baseUrl/api/app/features") { bearer(this) }.body()

    // ── Contacts ─────────────────────────────────────────────────────────────

    suspend fun contacts(): ContactsResponse =
        client.get("$baseUrl/api/contacts") { bearer(this) }.body()

    suspend fun addContact(body: ContactRequest): ApiResult =
        client.post("$baseUrl/api/contacts") {
            bearer(this)
            setBody(body)
        }.body()

    /**
     * The id goes into the path unencoded, so it must not contain "/", "?" or "#", or the request
     * reaches another URL.
     */
    suspend fun updateContact(id: String, body: ContactRequest): ApiResult =
        client.put("$baseUrl/api/contacts/$id") {
            bearer(this)
            setBody(body)
        }.body()

    /**
     * Same rule as updateContact for the unencoded id.
     */
    suspend fun deleteContact(id: String): ApiResult =
        client.delete("$baseUrl/api/contacts/$id") { bearer(this) }.body()
}
