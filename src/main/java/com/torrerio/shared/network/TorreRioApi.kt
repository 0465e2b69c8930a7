package com.torrerio.shared.network

import com.torrerio.shared.config.ApiConfig
import com.torrerio.shared.platform.ClientInfo
import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.plugins.HttpResponseValidator
import io.ktor.client.plugins.contentnegotiation.ContentNegotiation
import io.ktor.client.plugins.defaultRequest
import io.ktor.client.request.get
import io.ktor.client.request.header
import io.ktor.client.request.post
import io.ktor.client.request.setBody
import io.ktor.client.statement.bodyAsText
import io.ktor.http.ContentType
import io.ktor.http.contentType
import io.ktor.serialization.kotlinx.json.json
import kotlinx.serialization.json.Json

class TorreRioApi(
    private val baseUrl: String = ApiConfig.baseUrl,
    private val engineClient: HttpClient,
    private val tokenProvider: () -> String?,
) {
    /**
     * Copies engineClient's setup into a new client, so these plugins apply only to calls made
     * through this class.
     */
    private val client = engineClient.config {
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
        HttpResponseValidator { validateResponse { throw TorreRioApiException(it.status.value, it.bodyAsText()) } }
    }

    /**
     * No Authorization header is added here.
     */
    suspend fun login(req: LoginRequest): AuthResponse =
        client.post("$baseUrl/api/auth/login") { setBody(req) }.body()

    suspend fun register(req: RegisterRequest): AuthResponse =
        client.post("$baseUrl/api/auth/register") { setBody(req) }.body()

    suspend fun appLines(): AppLinesResponse = client.get("$baseUrl/api/app/lines") { bearer(this) }.body()

    // An explicit token takes precedence over the one from tokenProvider.
    suspend fun selectLine(oid: Long, token: String? = null): SelectLineResponse =
        client.post("$baseUrl/api/app/select-line") {
            if (token != null) header("Authorization", "Bearer $token") else bearer(this)
            setBody(SelectLineRequest(oid))
        }.body()
    suspend fun selectGroup(gid: Long, token: String? = null): SelectGroupResponse =
        client.post("$baseUrl/api/app/select-group") {
            if (token != null) header("Authorization", "Bearer $token") else bearer(this)
            setBody(SelectGroupRequest(gid))
        }.body()

}
