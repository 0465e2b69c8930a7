package com.torrerio.shared.network

import com.torrerio.shared.config.ApiConfig
import com.torrerio.shared.platform.ClientInfo
import com.torrerio.shared.session.SessionEvents
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.HttpResponseValidator
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.request.HttpRequestBuilder
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.client.request.url
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.HttpHeaders
import io.ktor.http.contentType
import io.ktor.http.isSuccess
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive

/**
 * Mobile-app API client.
 *
 * The base URL is configured at construction time.
 *
 * Each method resolves its path against baseUrl and returns the decoded response body. Every call
 * except login, register, latestRelease, forgotPassword and appLogout runs bearer().
 *
 * baseUrl is joined to each path with "/", so a trailing slash on it yields a double slash.
 */
class TorreRioApi(
    private val baseUrl: String = ApiConfig.baseUrl,
    private val httpClient: HttpClient,
    private val tokenProvider: () -> String?,
) {
    /**
     * Copies httpClient's setup into a new client, so these plugins apply only to calls made
     * through this class.
     */
    private val client = httpClient.config {
        install(ContentNegotiation) {
            json(Json {
                // Extra fields in server responses are skipped instead of failing decoding.
                ignoreUnknownKeys = true
                isLenient = true
                // A null or unknown enum value for a field with a default falls back to that
                // default instead of throwing.
                coerceInputValues = true
            })
        }
        // X-Network is left off entirely when ClientInfo.network() returns null.
        defaultRequest { contentType(ContentType.Application.Json); ClientInfo.network()?.let { header("X-Network", it) } }
        HttpResponseValidator {
            validateResponse {
                if (it.status.isSuccess()) return@validateResponse
                val text = it.bodyAsText()
                // A signed-in call refused with 401 and a "session_…" code ends the session: the
                // reason is published to SessionEvents before the failure is thrown.
                if (it.status.value == 401 && it.call.request.headers[HttpHeaders.Authorization] != null) {
                    runCatching { Json.parseToJsonElement(text).jsonObject["code"]?.jsonPrimitive?.contentOrNull }
                        .getOrNull()?.takeIf { c -> c.startsWith("session_") }?.let(SessionEvents::signedOut)
                }
                throw TorreRioApiException(it.status.value, text)
            }
        }
    }

    /**
     * No Authorization header is added here.
     */
    suspend fun login(req: LoginRequest): AuthResponse =
        client.post("$baseUrl/api/auth/login") { setBody(req) }.body()

    suspend fun register(req: RegisterRequest): AuthResponse =
        client.post("$baseUrl/api/auth/register") { setBody(req) }.body()

    suspend fun appLines(): AppLinesResponse = client.get("$baseUrl/api/app/lines") { bearer() }.body()

    // An explicit token takes precedence over the one from tokenProvider.
    suspend fun selectLine(oid: Long, token: String? = null): SelectLineResponse =
        client.post("$baseUrl/api/app/select-line") {
            if (token != null) header("Authorization", "Bearer $token") else bearer()
            setBody(SelectLineRequest(oid))
        }.body()
    suspend fun selectGroup(gid: Long, token: String? = null): SelectGroupResponse =
        client.post("$baseUrl/api/app/select-group") {
            if (token != null) header("Authorization", "Bearer $token") else bearer()
            setBody(SelectGroupRequest(gid))
        }.body()

    // ---- default group for the caller ----

    suspend fun setGroupDefault(oid: Long): SelectGroupResponse =
        client.put("$baseUrl/api/app/group-default") {
            bearer()
            setBody(GroupDefaultRequest(oid))
        }.body()

    // ---- last line for a peer ----

    suspend fun lastLine(peer: String): LastLineResponse =
        client.get("$baseUrl/api/app/last-line") {
            bearer()
            // Passed as a query parameter, so Ktor URL-encodes the peer value.
            url { parameters.append("peer", peer) }
        }.body()

    // ---- latest release (public, no auth header) ----

    suspend fun latestRelease(): ReleaseResponse =
        client.get("$baseUrl/api/release/android").body()

    // ---- voicemail read ----

    suspend fun markVoicemailRead(id: String): ApiResult =
        client.put("$baseUrl/api/app/voicemails/$id/read") { bearer() }.body()

    // ---- push token registration ----

    suspend fun registerPushToken(
        token: String,
        kind: String? = null,
        env: String? = null,
        lang: String? = null,
    ): ApiResult =
        client.post("$baseUrl/api/app/push-token") {
            bearer()
            setBody(PushTokenRequest(token, kind, env, lang))
        }.body()

    // ---- app badge count ----

    suspend fun reportBadge(count: Int): ApiResult =
        client.post("$baseUrl/api/app/badge") {
            bearer()
            setBody(BadgeRequest(count))
        }.body()

    // ---- app logout: authorizes with the given token instead of the stored one ----

    suspend fun appLogout(token: String): ApiResult =
        client.post("$baseUrl/api/app/logout") {
            // The header is built from the token argument rather than by bearer(), so logout
            // authorizes with the token the caller passes.
            header(HttpHeaders.Authorization, "Bearer $token")
            setBody("{}")
        }.body()

	suspend fun myNumbers(): MyNumbersResponse = client.get("$baseUrl/api/mobile/my-numbers") { bearer() }.body()

	// When an area code is given, it is sent in the `x-area` header. Null = unfiltered.
	suspend fun catalog(areaCode: String? = null): CatalogResponse =
		client.get("$baseUrl/api/mobile/catalog") {
			bearer()
			if (areaCode != null) header("x-area", areaCode)
		}.body()

	/**
	 * The number is sent exactly as given; nothing here checks its format.
	 */
	suspend fun reserve(e164: String): ReserveResponse = client.post("$baseUrl/api/mobile/numbers/reserve") {
		bearer(); setBody(ReserveRequest(e164))
	}.body()

	// "Any available number": no number is chosen by the client, the body is an empty JSON object.
	suspend fun reserveAny(): ReserveResponse = client.post("$baseUrl/api/mobile/numbers/reserve-any") {
		bearer(); setBody("{}")
	}.body()

	suspend fun activate(leaseId: String): ActivateResponse = client.post("$baseUrl/api/mobile/numbers/activate") {
		bearer(); setBody(ActivateRequest(leaseId))
	}.body()

	/**
	 * leaseId goes into the URL path, while the new number and idemKey travel in the request body.
	 */
	internal suspend fun changeNumber(leaseId: String, newPhoneNumber: String, idemKey: String): ChangeResponse =
		client.post("$baseUrl/api/mobile/numbers/$leaseId/change") { bearer(); setBody(ChangeRequest(newPhoneNumber, idemKey)) }.body()

	suspend fun usage(): UsageResponse = client.get("$baseUrl/api/mobile/usage") { bearer() }.body()

    suspend fun messages(limit: Int): MessagesResponse =
        client.get("$baseUrl/api/mobile/messages?limit=$limit") { bearer() }.body()

    /**
     * Unlike messages, the query is built with parameter(), which URL-encodes peer and line.
     */
    suspend fun conversationMessages(
        peer: String,
        line: String?,
        limit: Int = 200
    ): MessagesResponse =
        client.get("$baseUrl/api/mobile/messages") {
            bearer()
            parameter("limit", limit)
            parameter("peer", peer)
            // A null or blank line is left out entirely, so the request carries no line parameter
            // rather than an empty one.
            if (!line.isNullOrBlank()) parameter("line", line)
        }.body()

    /**
     * Sends no line, so only the peer is given.
     */
    suspend fun markMessagesRead(peer: String): MarkReadResponse =
        markMessagesRead(peer, null)

    suspend fun markMessagesRead(peer: String, line: String?): MarkReadResponse =
        client.post("$baseUrl/api/mobile/messages/read") {
            bearer()
            // A blank line is sent as null, the same as the single-argument overload.
            setBody(MarkReadRequest(peer = peer, line = line?.takeIf { it.isNotBlank() }))
        }.body()

    suspend fun deleteMessages(body: DeleteMessagesRequest?): DeleteMessagesResponse =
        client.post("$baseUrl/api/mobile/messages/delete") {
            bearer()
            // A null body is sent as an empty body typed as DeleteMessagesRequest.
            setBody(body)
        }.body()

    suspend fun sipConfig(): SipConfigResponse =
        client.get("$baseUrl/api/voice/sip-config") { bearer() }.body()

    suspend fun voiceHistory(): VoiceHistoryResponse =
        client.get("$baseUrl/api/voice/history") { bearer() }.body()

    suspend fun callForwarding(leaseId: String): CallForwardingResponse =
        client.get("$baseUrl/api/voice/call-forwarding?leaseId=$leaseId") { bearer() }.body()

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

    // Suspending calls for authentication, account, session and number port-in
    // requests. Each call builds an HTTP request against the base URL, sends it,
    // and decodes the response.

    /** `POST /api/auth/forgot-password` — start a password reset for this email. */
    suspend fun forgotPassword(email: String): ApiResult =
        client.post("$baseUrl/api/auth/forgot-password") {
            // This is the only call in the class that never calls bearer(), so it sends just the
            // email and no session credentials.
            setBody(EmailRequest(email))
        }.body()

    /** `POST /api/auth/change-password` — replace the signed-in user's password. */
    suspend fun changePassword(oldPassword: String, newPassword: String): ApiResult =
        client.post("$baseUrl/api/auth/change-password") {
            bearer()
            // The current password goes in the same body as the new one, so a caller must collect
            // both before calling.
            setBody(ChangePasswordRequest(oldPassword, newPassword))
        }.body()

    /** `PUT /api/auth/profile` — update the signed-in user's profile. */
    suspend fun updateProfile(body: ProfileRequest): ApiResult =
        client.put("$baseUrl/api/auth/profile") {
            bearer()
            setBody(body)
        }.body()

    /** `GET /api/auth/sessions` — the signed-in user's sessions. */
    suspend fun sessions(): SessionsResponse =
        client.get("$baseUrl/api/auth/sessions") { bearer() }.body()

    /** `POST /api/auth/2fa/toggle` — turn two-factor authentication on or off. */
    suspend fun toggle2fa(enabled: Boolean): ApiResult =
        client.post("$baseUrl/api/auth/2fa/toggle") {
            bearer()
            // One endpoint covers both directions: true turns two-factor on, false turns it off.
            setBody(Toggle2faRequest(enabled))
        }.body()

    /** `DELETE /api/auth/account` — delete the signed-in user's account. */
    suspend fun deleteAccount(): ApiResult =
        client.delete("$baseUrl/api/auth/account") { bearer() }.body()

    /** `POST /api/numbers/port-in` — request porting a number in. */
    suspend fun portIn(body: PortInRequest): ApiResult =
        client.post("$baseUrl/api/numbers/port-in") {
            bearer()
            // The caller's request object is sent as the body without being rebuilt.
            setBody(body)
        }.body()

    suspend fun portOutInfo(leaseId: String): PortOutResponse =
        client.get("$baseUrl/api/mobile/numbers/$leaseId/port-out") { bearer() }.body()

    suspend fun blockedNumbers(): BlockedResponse =
        client.get("$baseUrl/api/numbers/blocked") { bearer() }.body()

    /**
     * body() decodes the response as ApiResult and throws if the body doesn't match that shape.
     */
    suspend fun blockNumber(number: String): ApiResult =
        client.post("$baseUrl/api/numbers/block") { bearer(); setBody(NumberRequest(number)) }.body()

    suspend fun unblockNumber(number: String): ApiResult =
        client.post("$baseUrl/api/numbers/unblock") { bearer(); setBody(NumberRequest(number)) }.body()

    suspend fun intl(): IntlResponse =
        client.get("$baseUrl/api/mobile/intl") { bearer() }.body()

    /**
     * amountMinor goes into AmountRequest unchecked, so zero or negative values reach the server.
     */
    suspend fun intlTopupIntent(amountMinor: Int): JsonObjectResponse =
        client.post("$baseUrl/api/mobile/intl/topup-intent") { bearer(); setBody(AmountRequest(amountMinor)) }.body()

    suspend fun referral(): ReferralResponse =
        client.get("$baseUrl/api/mobile/referral") { bearer() }.body()

    // The calls below fetch SMS history, features and contacts
    // and send SMS or change contacts over HTTP.

    suspend fun smsHistory(): MessagesResponse =
        client.get("$baseUrl/api/sms/history") { bearer() }.body()

    suspend fun sendSms(from: String, to: String, body: String): ApiResult =
        client.post("$baseUrl/api/sms/send") {
            bearer()
            // Sending an object with setBody needs a serializer such as ContentNegotiation
            // installed on the client, or the request fails.
            setBody(SendSmsRequest(from = from, to = to, body = body))
        }.body()

    suspend fun features(): FeaturesResponse =
        client.get("$baseUrl/api/app/features") { bearer() }.body()

    // ── Contacts ─────────────────────────────────────────────────────────────

    suspend fun contacts(): ContactsResponse =
        client.get("$baseUrl/api/contacts") { bearer() }.body()

    suspend fun addContact(body: ContactRequest): ApiResult =
        client.post("$baseUrl/api/contacts") {
            bearer()
            setBody(body)
        }.body()

    /**
     * The id goes into the path unencoded, so it must not contain "/", "?" or "#", or the request
     * reaches another URL.
     */
    suspend fun updateContact(id: String, body: ContactRequest): ApiResult =
        client.put("$baseUrl/api/contacts/$id") {
            bearer()
            setBody(body)
        }.body()

    /**
     * Same rule as updateContact for the unencoded id.
     */
    suspend fun deleteContact(id: String): ApiResult =
        client.delete("$baseUrl/api/contacts/$id") { bearer() }.body()

    // Suspending calls that post or get JSON from the payments, promo, receipt,
    // subscription and support endpoints; each request carries the bearer token
    // when one is available.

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
