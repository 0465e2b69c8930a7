package com.torrerio.shared.network

import io.ktor.client.HttpClient
import io.ktor.client.call.body
import io.ktor.client.request.get
import io.ktor.client.request.parameter
import io.ktor.client.request.post
import io.ktor.client.request.setBody

class TorreRioApi(
    private val baseUrl: String,
    private val client: HttpClient
) {
    suspend fun messages(limit: Int): MessagesResponse =
        client.get("$baseUrl/api/mobile/messages?limit=$limit") { bearer(this) }.body()

    /**
     * Unlike messages, the query is built with parameter(), which URL-encodes peer and line.
     */
    suspend fun conversationMessages(
        peer: String,
        line: String?,
        limit: Int = 200
    ): MessagesResponse =
        client.get("$baseUrl/api/mobile/messages") {
            bearer(this)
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
            bearer(this)
            // A blank line is sent as null, the same as the single-argument overload.
            setBody(MarkReadRequest(peer = peer, line = line?.takeIf { it.isNotBlank() }))
        }.body()

    suspend fun deleteMessages(body: DeleteMessagesRequest?): DeleteMessagesResponse =
        client.post("$baseUrl/api/mobile/messages/delete") {
            bearer(this)
            // A null body is sent as an empty body typed as DeleteMessagesRequest.
            setBody(body)
        }.body()

    suspend fun sipConfig(): SipConfigResponse =
        client.get("$baseUrl/api/voice/sip-config") { bearer(this) }.body()

    suspend fun voiceHistory(): VoiceHistoryResponse =
        client.get("$baseUrl/api/voice/history") { bearer(this) }.body()

    suspend fun callForwarding(leaseId: String): CallForwardingResponse =
        client.get("$baseUrl/api/voice/call-forwarding?leaseId=$leaseId") { bearer(this) }.body()

}
