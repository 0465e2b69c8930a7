package com.torrerio.shared.repository

import com.torrerio.shared.model.Message
import com.torrerio.shared.network.DeleteMessagesRequest
import com.torrerio.shared.network.MessageDto
import com.torrerio.shared.network.TorreRioApi
import com.torrerio.shared.platform.RecordCache

/**
 * Text messages: listing, threads, mark-read and deletes, kept in the local "texts" cache.
 */
class MessageRepository(
    private val api: TorreRioApi,
    private val records: RecordCache,
) {
    fun cached(): List<Message>? = records.get("texts", TEXTS_SER)?.map { it.toDomain() }

    suspend fun messages(limit: Int = 50): Result<List<Message>> = runCatching {
        val msgs = api.messages(limit).messages
        // Only full-size fetches replace the cache, so a short listing never shrinks the cached
        // list.
        if (limit >= 50) records.put("texts", TEXTS_SER, msgs)
        msgs.map { it.toDomain() }
    }
    /**
     * Fetches one message only to read the unread total.
     */
    suspend fun unreadCount(): Result<Int> = runCatching { api.messages(1).unread }

    /**
     * Messages between the contact [peer] and, when [line] has digits, only that business line.
     * Numbers are compared by their last 10 digits.
     */
    suspend fun thread(peer: String, line: String?): Result<List<Message>> = runCatching {
        // Example: "+1 (555) 123-4567" gives "5551234567"; shorter numbers stay whole, and a
        // string with no digits gives "".
        fun d10(s: String) = s.filter { it.isDigit() }.takeLast(10)
        val contact = d10(peer)
        // A line with no digits counts as no line filter, so every line matches.
        val lineDigits = line?.let(::d10)?.takeIf { it.isNotEmpty() }
        val resp = api.conversationMessages(peer, line = lineDigits)
        // Keep messages with the contact; when a line is set, also require our side to be that line.
        resp.messages.filter { m ->
            val inbound = m.direction.equals("inbound", ignoreCase = true)
            val ext = d10(if (inbound) m.fromNumber else m.toNumber)
            val our = d10(if (inbound) m.toNumber else m.fromNumber)
            ext == contact && (lineDigits == null || our == lineDigits)
        }.map { it.toDomain() }
    }

    /** Mark the contact's whole thread read (All) or one pane's line (line filter set). */
    suspend fun markRead(peer: String): Result<Int> = markRead(peer, null)
    suspend fun markRead(peer: String, line: String?): Result<Int> = runCatching {
        fun d10(s: String) = s.filter { it.isDigit() }.takeLast(10)
        val p = d10(peer)
        val ln = line?.let(::d10)?.takeIf { it.isNotEmpty() }
        // Mark the matching cached inbound messages read before calling the backend.
        records.get("texts", TEXTS_SER)?.let { list ->
            fun fromP(m: MessageDto): Boolean {
                if (!m.direction.equals("inbound", ignoreCase = true)) return false
                if (d10(m.fromNumber) != p) return false
                return ln == null || d10(m.toNumber) == ln
            }
            // The cache is rewritten only when at least one matching message is still unread.
            if (list.any { fromP(it) && !it.read }) {
                records.put("texts", TEXTS_SER, list.map { if (fromP(it)) it.copy(read = true) else it })
            }
        }
        // The backend gets the raw peer but the digits-only line.
        api.markMessagesRead(peer, ln).unread
    }

    /** Delete the conversation between [peer] and [line], up to message id [upTo] when given. */
    suspend fun deleteConversation(peer: String, line: String, upTo: String?): Result<Int> = runCatching {
        fun d10(s: String) = s.filter { it.isDigit() }.takeLast(10)
        val resp = api.deleteMessages(DeleteMessagesRequest(peer = peer, line = line, upTo = upTo))
        // A failed delete throws here, so the result is a failure and the cache is left untouched.
        check(resp.success) { resp.error ?: "Delete failed" }
        val p = d10(peer)
        val ln = d10(line)
        val cutoff = upTo?.toLongOrNull()
        records.get("texts", TEXTS_SER)?.let { list ->
            fun goes(m: MessageDto): Boolean {
                val inbound = m.direction.equals("inbound", ignoreCase = true)
                val ext = d10(if (inbound) m.fromNumber else m.toNumber)
                val our = d10(if (inbound) m.toNumber else m.fromNumber)
                val idNum = m.id.toLongOrNull()
                // With upTo "120", id "121" stays and "120" goes; a non-numeric id, or an upTo
                // that is not a number, means no cutoff, so the message is removed.
                if (cutoff != null && idNum != null && idNum > cutoff) return false
                return ext == p && our == ln
            }
            if (list.any { goes(it) }) records.put("texts", TEXTS_SER, list.filterNot { goes(it) })
        }
        resp.unread
    }

    /** Delete specific messages by id. Returns unread after. */
    suspend fun deleteTexts(ids: List<String>): Result<Int> = runCatching {
        val resp = api.deleteMessages(DeleteMessagesRequest(ids = ids))
        check(resp.success) { resp.error ?: "Delete failed" }
        val removed = ids.toSet()
        records.get("texts", TEXTS_SER)?.let { list ->
            if (list.any { it.id in removed }) records.put("texts", TEXTS_SER, list.filterNot { it.id in removed })
        }
        resp.unread
    }
}
