package com.torrerio.app.calling

import java.security.MessageDigest
import java.security.SecureRandom

/**
 * A SIP message: a start line, headers, and a body. Parses raw text into a
 * message, maps header aliases to their full names, and serializes with a
 * computed Content-Length.
 */
class SipMessage(
    val startLine: String,
    val headers: List<Pair<String, String>>,
    val body: String = "",
) {
    val isResponse: Boolean get() = startLine.startsWith("SIP/2.0")
    // 0 / empty when the start line carries no parsable value.
    val status: Int get() = if (isResponse) startLine.split(' ').getOrNull(1)?.toIntOrNull() ?: 0 else 0
    val reason: String get() = if (isResponse) startLine.split(' ', limit = 3).getOrNull(2) ?: "" else ""
    val method: String get() = if (isResponse) cseqMethod else startLine.substringBefore(' ')

    fun header(name: String): String? =
        headers.firstOrNull { it.first.equals(name, true) }?.second

    fun all(name: String): List<String> = headers
        .filter { it.first.equals(name, true) }
        .map { it.second }

    val callId: String get() = header("Call-ID").orEmpty()
    val cseq: Int get() = header("CSeq")?.trim()?.substringBefore(' ')?.toIntOrNull() ?: 0
    val cseqMethod: String get() = header("CSeq")?.trim()?.substringAfter(' ')?.trim().orEmpty()
    val fromTag: String? get() = tagOf(header("From"))
    val toTag: String? get() = tagOf(header("To"))

    fun serialize(): String = buildString {
        append(startLine).append("\r\n")
        for ((k, v) in headers) append(k).append(": ").append(v).append("\r\n")
        append("Content-Length: ").append(body.toByteArray(Charsets.UTF_8).size).append("\r\n")
        append("\r\n")
        append(body)
    }

    companion object {
        private const val ALPHABET = "abcdefghijklmnopqrstuvwxyz0123456789"

        private val random = SecureRandom()

        /** Header-name aliases, mapped to their full names. */
        private val COMPACT = mapOf(
            "v" to "Via", "f" to "From", "t" to "To", "i" to "Call-ID",
            "m" to "Contact", "l" to "Content-Length", "c" to "Content-Type",
            "k" to "Supported", "e" to "Content-Encoding", "s" to "Subject",
            "" to "Event", "" to "Refer-To", "" to "Allow-Events",
        )

        /** Parse raw text into a message, or null if it has no start line. */
        fun parse(raw: String): SipMessage? {
            val sep = raw.indexOf("\r\n\r\n")
            val head = if (sep >= 0) raw.substring(0, sep) else raw.trimEnd()
            val body = if (sep >= 0) raw.substring(sep + 4) else ""
            val lines = head.split("\r\n")
            if (lines.isEmpty() || lines[0].isBlank()) return null
            val headers = mutableListOf<Pair<String, String>>()
            for (line in lines.drop(1)) {
                if (line.isEmpty()) continue
                if (line[0] == ' ' || line[0] == '\t') {
                    // header folding (obsolete, but cheap to accept)
                    if (headers.isNotEmpty()) {
                        val (k, v) = headers.removeAt(headers.lastIndex)
                        headers.add(k to "$v ${line.trim()}")
                        continue
                    }
                }
                val colon = line.indexOf(':')
                if (colon <= 0) continue
                var name = line.substring(0, colon).trim()
                name = COMPACT[name.lowercase()] ?: name
                val value = line.substring(colon + 1).trim()
                // Content-Length is recomputed from the body by serialize().
                if (name.equals("Content-Length", true)) continue
                headers.add(name to value)
            }
            return SipMessage(lines[0], headers, body)
        }

        /** The `tag` parameter of a From/To/Contact header value. */
        fun tagOf(addr: String?): String? {
            if (addr == null) return null
            val m = Regex(";\\s*tag=([^;>,\\s]+)", RegexOption.IGNORE_CASE).find(addr)
            return m?.groupValues?.get(1)
        }

        /**
         * The URI inside a header value — whatever is between `<` and `>`, or,
         * for a bare value, everything up to the first `;`. Null when the value
         * is missing or blank.
         */
        fun uriOf(addr: String?): String? {
            if (addr.isNullOrBlank()) return null
            val lt = addr.indexOf('<')
            return if (lt >= 0) {
                val gt = addr.indexOf('>', lt).takeIf { it > lt } ?: addr.length
                addr.substring(lt + 1, gt).trim()
            } else {
                addr.trim().substringBefore(';')
            }
        }

        /**
         * The user-part of a URI (`sip:bob@host` → `bob`). Null if none.
         */
        fun userOf(uri: String?): String? {
            uri ?: return null
            // after the scheme, before the `@`
            val user = uri.substringAfter(':', "").substringBefore('@', "")
            return user.ifBlank { null }
        }

        /**
         * The text before the `<` of a header value, trimmed. Null when there
         * is no `<` past the start or the text is blank.
         */
        fun displayNameOf(addr: String?): String? {
            if (addr.isNullOrBlank()) return null
            val lt = addr.indexOf('<').takeIf { it > 0 } ?: return null
            return addr.substring(0, lt).trim().trim('"').ifBlank { null }
        }

        /** Parse a parameter run into a map keyed by lower-cased name. */
        fun params(s: String): Map<String, String> {
            val out = mutableMapOf<String, String>()
            val regex = Regex("([\\w.!%*+`'~-]+)\\s*=\\s*(\"[^\"]*\"|([^\\s,;\"]+))")
            for (m in regex.findAll(s)) {
                val raw = m.groupValues[3].ifEmpty { m.groupValues[2].trim('"') }
                out[m.groupValues[1].lowercase()] = raw
            }
            return out
        }

        fun newId(length: Int = 20): String = buildString {
            // alphanumerics only — URI/header safe
            for (i in 0 until length) append(ALPHABET[random.nextInt(36)])
        }

        fun newBranch(): String = "z9hG4bK" + newId(14)

        fun md5(s: String): String = hexDigest("MD5", s)

        /** [s] hashed with the JCA digest [algorithm], as lower-case hex. */
        fun hexDigest(algorithm: String, s: String): String {
            val md = MessageDigest.getInstance(algorithm)
            return md.digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
        }
    }
}
