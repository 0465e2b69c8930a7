package com.torrerio.app.ui.components

import com.torrerio.shared.model.CallLogEntry
import com.torrerio.shared.model.Direction
import com.torrerio.shared.model.Message
import java.time.Instant
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.TextStyle
import java.util.Locale

/**
 * List-formatting helpers shared by the lite screens. No Compose / Android types.
 */

/**
 * SMS sent-at label: a fixed `MM/dd/yyyy HH:mm` date followed by today / yesterday or
 * the weekday name in the given locale.
 */
private val CARD_DATE = DateTimeFormatter.ofPattern("MM/dd/yyyy HH:mm", Locale.US)

/**
 * Days are compared as local dates in `zone`, so the label flips at that zone's midnight. For
 * example, 23:50 yesterday seen at 00:10 today reads as yesterday.
 */
fun cardWhenAt(
    instant: Instant,
    zone: ZoneId,
    now: Instant,
    locale: Locale,
    today: String,
    yesterday: String,
): String {
    val d = instant.atZone(zone)
    val day = d.toLocalDate()
    val nowDay = now.atZone(zone).toLocalDate()
    val label = when {
        day == nowDay -> today
        day == nowDay.minusDays(1) -> yesterday
        else -> day.dayOfWeek.getDisplayName(TextStyle.FULL, locale)
    }
    // CARD_DATE is pinned to Locale.US, so the date part keeps ASCII digits in every locale. Only
    // the label follows `locale`.
    return "${d.format(CARD_DATE)} · $label"
}

/**
 * Detail-screen bubble date pattern, keyed by the app language code. English leads with
 * the weekday; Chinese puts the weekday after the year.
 */
fun bubblePattern(langCode: String, localPattern: (String) -> String): String = when (langCode) {
    "en" -> "EEE MM/dd/yyyy HH:mm"
    "zh", "zh-TW" -> "MM/dd/yyyy EEE HH:mm"
    else -> localPattern("yMdEHmm")
}

/** Last 10 digits (drops the +1…). Works for full E.164 OR a user-typed 10-digit number. */
fun tenDigits(raw: String?): String = (raw ?: "").filter { it.isDigit() }.takeLast(10)

/** Our DID for a message — the line it was sent or received on. */
fun Message.ourNumber(): String = if (direction == Direction.OUTBOUND) fromNumber else toNumber

/** The other party for a message. */
fun Message.peerNumber(): String = if (direction == Direction.OUTBOUND) toNumber else fromNumber

/** Whether `m` renders under the bubble thread for (`line`, `peer`), last-10 matched. */
fun inThread(m: Message, line: String, peer: String): Boolean =
    tenDigits(m.peerNumber()) == tenDigits(peer) && tenDigits(m.ourNumber()) == tenDigits(line)

/** Epoch millis for an RFC-3339 string (with or without an offset); MIN for unparseable. */
private fun epochOf(raw: String): Long =
    (runCatching { Instant.parse(raw) }.getOrNull()
        ?: runCatching { OffsetDateTime.parse(raw).toInstant() }.getOrNull())
        ?.toEpochMilli()
        ?: Long.MIN_VALUE

/**
 * Group a flat message history into one [SmsThread] per our-number ↔ peer (last-10
 * scoped), newest activity first. Messages with no usable peer number are skipped.
 */
fun groupThreads(messages: List<Message>): List<SmsThread> {
    // The key uses the last 10 digits on both sides, so "+1 (415) 555-0100" and "4155550100" share
    // one thread.
    val groups = messages
        .filter { tenDigits(it.peerNumber()).isNotEmpty() }
        .groupBy { "${tenDigits(it.ourNumber())}|${tenDigits(it.peerNumber())}" }
    return groups.values.map { msgs ->
        val latest = msgs.maxWith(compareBy({ epochOf(it.sentAt) }, { it.sentAt }))
        SmsThread(
            peer = latest.peerNumber(),
            line = latest.ourNumber(),
            last = latest,
            unread = msgs.count { it.direction == Direction.INBOUND && !it.read },
        )
    }.sortedWith(
        compareByDescending<SmsThread> { epochOf(it.last.sentAt) }
            .thenByDescending { it.last.sentAt },
    )
}

/**
 * The line of the most recent message with `peer` across all our DIDs (last-10 scoped),
 * or null if there is none.
 */
fun latestLineWith(messages: List<Message>, peer: String): String? =
    messages
        .filter { tenDigits(it.peerNumber()) == tenDigits(peer) }
        .maxWithOrNull(compareBy({ epochOf(it.sentAt) }, { it.sentAt }))
        ?.ourNumber()

// --- Recents: merge consecutive same-peer rows ----------

/** Missed = inbound with a status containing "miss" (case-insensitive). */
fun CallLogEntry.isMissed(): Boolean =
    direction == Direction.INBOUND && status.lowercase().contains("miss")

/** Voicemail = inbound with a voicemail id — never merged. */
fun CallLogEntry.isVoicemail(): Boolean = direction == Direction.INBOUND && voicemailId != null

/**
 * One recents row per consecutive same-peer RUN. Runs continue only while peer AND line
 * match and the missed/answered kind matches; missed calls fold only with missed calls,
 * and a voicemail never folds.
 */
fun mergeCalls(calls: List<CallLogEntry>): List<MergedCall> {
    fun joins(prev: CallLogEntry, current: CallLogEntry): Boolean {
        // Peers with fewer than 3 digits (e.g. private/withheld numbers, which normalize
        // to "") never fold, so unrelated anonymous calls stay separate rows.
        val peer = tenDigits(prev.peerNumber)
        return peer.length >= 3 &&
            peer == tenDigits(current.peerNumber) &&
            tenDigits(prev.lineNumber) == tenDigits(current.lineNumber) &&
            prev.isMissed() == current.isMissed() &&
            !prev.isVoicemail() && !current.isVoicemail()
    }

    val out = mutableListOf<MergedCall>()
    var prev: CallLogEntry? = null
    // Only adjacent entries fold, so the input order decides the runs. Each row keeps the first
    // entry of its run.
    for (call in calls) {
        val last = out.lastOrNull()
        // Each call is compared with the previous raw call, not with the row's kept entry.
        if (last != null && prev != null && joins(prev, call)) {
            out[out.lastIndex] = last.copy(count = last.count + 1)
        } else {
            out += MergedCall(call, 1)
        }
        prev = call
    }
    return out
}

// --- Template name placeholder ------------------------

/**
 * Splice a name into a `{name}` template. In a CJK template, a space separates the name
 * from adjacent non-whitespace text wherever the name's edge character isn't CJK;
 * otherwise the name is spliced in plain.
 */
fun fillName(template: String, name: String, cjk: Boolean): String {
    val token = "{name}"
    val at = template.indexOf(token)
    // Only the first {name} is replaced. A template without one is returned unchanged.
    if (at < 0) return template
    val before = template.substring(0, at)
    val after = template.substring(at + token.length)
    if (!cjk || name.isEmpty()) return before + name + after
    // For example, "你好{name}！" with "Alex" gives "你好 Alex ！", while "小明" gives "你好小明！".
    val lead = if (before.isNotEmpty() && !before.last().isWhitespace() && !isCjk(name.first())) " " else ""
    val trail = if (after.isNotEmpty() && !after.first().isWhitespace() && !isCjk(name.last())) " " else ""
    return before + lead + name + trail + after
}

/**
 * Counts Han, Hiragana and Katakana, plus U+3000–U+303F punctuation and U+FF00–U+FFEF
 * full/half-width forms. Hangul is not counted.
 */
private fun isCjk(c: Char): Boolean {
    val script = Character.UnicodeScript.of(c.code)
    return script == Character.UnicodeScript.HAN ||
        script == Character.UnicodeScript.HIRAGANA ||
        script == Character.UnicodeScript.KATAKANA ||
        c.code in 0x3000..0x303F ||
        c.code in 0xFF00..0xFFEF
}
