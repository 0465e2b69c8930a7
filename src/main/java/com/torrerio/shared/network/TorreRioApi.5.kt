package com.torrerio.shared.network

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.request.url

/**
 * Mobile-app API client.
 *
 * The base URL is configured at construction time.
 */
class TorreRioApi(
    private val baseUrl: String,
    private val client: HttpClient,
) {
    // ---- Call forwarding ----

    suspend fun setCallForwarding(body: CallForwardingRequest): ApiResult =
        client.put { url("$baseUrl/api/voice/call-forwarding"); bearer(); setBody(body) }.body()

    // ---- Calls ----

    suspend fun placeCall(from: String, to: String): ApiResult =
        client.post { url("$baseUrl/api/voice/call"); bearer(); setBody(PlaceCallRequest(from, to)) }.body()

    // ---- Voice settings ----

    suspend fun voiceSettings(leaseId: String): VoiceSettingsResponse =
        client.get { url("$baseUrl/api/mobile/numbers/$leaseId/voice-settings"); bearer() }.body()

    /**
     * Same path as voiceSettings: GET reads and PUT writes. leaseId goes into the path unencoded,
     * so it must be a single path segment.
     */
    suspend fun setVoiceSettings(leaseId: String, body: VoiceSettingsRequest): ApiResult =
        client.put { url("$baseUrl/api/mobile/numbers/$leaseId/voice-settings"); bearer(); setBody(body) }.body()

    // ---- Auth ----

    suspend fun me(): MeResponse =
        client.get { url("$baseUrl/api/auth/me"); bearer() }.body()

    /**
     * body() deserializes into AuthResponse, so a response that does not match that shape throws
     * rather than returning an ApiResult.
     */
    suspend fun verifyOtp(code: String): AuthResponse =
        client.post { url("$baseUrl/api/auth/verify-otp"); bearer(); setBody(OtpRequest(code)) }.body()

    /**
     * POST with no request body.
     */
    suspend fun resendOtp(): ApiResult =
        client.post { url("$baseUrl/api/auth/resend-otp"); bearer() }.body()
}
