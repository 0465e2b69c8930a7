package com.torrerio.shared.network

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.put
import io.ktor.client.request.setBody
import io.ktor.http.HttpHeaders

/**
 * Each method resolves its path against baseUrl and returns the decoded response body. Every call
 * except latestRelease and appLogout runs bearer().
 */
class TorreRioApi(
    private val baseUrl: String,
    private val client: HttpClient,
) {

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

}
