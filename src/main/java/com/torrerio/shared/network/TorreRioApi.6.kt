package com.torrerio.shared.network

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.delete
import io.ktor.client.request.get
import io.ktor.client.request.post
import io.ktor.client.request.setBody

// Suspending calls for authentication, account, session and number port-in
// requests. Each call builds an HTTP request against the base URL, sends it,
// and decodes the response.
class TorreRioApi(private val baseUrl: String, private val client: HttpClient) {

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
}
