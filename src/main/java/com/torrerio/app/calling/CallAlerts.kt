package com.torrerio.app.calling

import android.content.Context
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import org.json.JSONArray
import org.json.JSONObject

/**
 * On-device memory for call events: missed calls and voicemails that were left, kept in a small
 * list until they are seen. Backed by SharedPreferences so it survives the process closing.
 */
object CallAlerts {

    /**
     * Entries keep only the fields that are written to disk; none is derived later.
     */
    data class Missed(val uuid: String, val peer: String, val at: Long)
    data class Voicemail(val id: String, val peer: String, val at: Long, val seconds: Int)

    private const val PREFS = "call_alerts"
    /**
     * Applied after sorting by time, so the 50 newest entries survive and the oldest are dropped.
     */
    private const val KEEP = 50   // cap each list

    private val _missed = MutableStateFlow<List<Missed>>(emptyList())
    private val _voicemails = MutableStateFlow<List<Voicemail>>(emptyList())
    val missed: StateFlow<List<Missed>> = _missed
    val voicemails: StateFlow<List<Voicemail>> = _voicemails

    private var loaded = false

    /** Whether the Recents screen is open; set by the screen itself. */
    @Volatile var foreground = false

    /** Load from disk once per process. Call from a context before reading. */
    fun load(ctx: Context) {
        if (loaded) return
        // Set before reading, so a failed decode still counts as loaded and leaves empty lists
        // instead of retrying.
        loaded = true
        val p = ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        _missed.value = decode(p.getString("missed", null)) {
            Missed(it.getString("uuid"), it.getString("peer"), it.getLong("at"))
        }
        _voicemails.value = decode(p.getString("voicemails", null)) {
            // Seconds is optional and reads as 0 when absent. A missing id, peer or time throws,
            // which empties the whole list.
            Voicemail(it.getString("id"), it.getString("peer"), it.getLong("at"), it.optInt("seconds"))
        }
    }

    /**
     * One malformed entry discards every entry, not just itself. Null means nothing stored yet and
     * yields an empty list.
     */
    private fun <T> decode(raw: String?, read: (JSONObject) -> T): List<T> = try {
        val arr = JSONArray(raw ?: "[]")
        List(arr.length()) { read(arr.getJSONObject(it)) }
    } catch (_: Throwable) { emptyList() }

    private fun save(ctx: Context) {
        val m = JSONArray(_missed.value.map {
            JSONObject().put("uuid", it.uuid).put("peer", it.peer).put("at", it.at)
        })
        val v = JSONArray(_voicemails.value.map {
            JSONObject().put("id", it.id).put("peer", it.peer).put("at", it.at).put("seconds", it.seconds)
        })
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit()
            .putString("missed", m.toString()).putString("voicemails", v.toString()).apply()
    }

    // Remember the last declined number so a missed event arriving right after can't re-add it.
    private var declined: Pair<String, Long>? = null   // digits, timestamp
    /**
     * Only the most recent decline is remembered; a new one replaces it.
     */
    fun noteDeclined(peer: String) { declined = digits(peer) to System.currentTimeMillis() }

    fun addMissed(ctx: Context, m: Missed) {
        load(ctx)
        // Skip a missed event for a number declined within the last 90 seconds.
        declined?.let { d ->
            if (d.first == digits(m.peer) && System.currentTimeMillis() - d.second < 90_000) return
        }
        // De-dupe by uuid.
        if (_missed.value.any { it.uuid == m.uuid }) return
        // With 50 stored, adding a 51st drops the oldest by time. That can be the new entry itself
        // if it is older than all the others; it is still saved and notified.
        _missed.value = (_missed.value + m).sortedBy { it.at }.takeLast(KEEP)
        save(ctx)
        CallNotifications.showMissed(ctx, _missed.value)
    }
    fun addVoicemail(ctx: Context, v: Voicemail) {
        load(ctx)
        if (_voicemails.value.any { it.id == v.id }) return
        _voicemails.value = (_voicemails.value + v).sortedBy { it.at }.takeLast(KEEP)
        save(ctx)
        CallNotifications.showVoicemails(ctx, _voicemails.value)
    }

    // Seeing the missed calls clears them.
    fun seenMissed(ctx: Context) {
        load(ctx)
        CallNotifications.cancelMissed(ctx)   // cancel even if state was already empty
        if (_missed.value.isEmpty()) return
        _missed.value = emptyList()
        save(ctx)
    }

    /**
     * Replace the stored voicemails with the given unheard list. Only touches state when the set
     * of ids actually differs.
     */
    fun syncVoicemails(ctx: Context, unheard: List<Voicemail>) {
        load(ctx)
        val cur = _voicemails.value.map { it.id }.toSet()
        val want = unheard.map { it.id }.toSet()
        // Ids are compared as sets, so order and changed peer, time or length on the same ids
        // never trigger an update.
        if (cur == want) return
        _voicemails.value = unheard.sortedBy { it.at }.takeLast(KEEP)
        save(ctx)
        if (_voicemails.value.isEmpty()) CallNotifications.cancelVoicemails(ctx)
        else CallNotifications.showVoicemails(ctx, _voicemails.value, true)
    }

    /** Remove one voicemail as soon as it's played. */
    fun heard(ctx: Context, id: String) {
        load(ctx)
        if (_voicemails.value.none { it.id == id }) return
        _voicemails.value = _voicemails.value.filterNot { it.id == id }
        save(ctx)
        if (_voicemails.value.isEmpty()) CallNotifications.cancelVoicemails(ctx)
        else CallNotifications.showVoicemails(ctx, _voicemails.value, true)
    }

    /**
     * Needs no load, because both stored keys are overwritten with empty lists.
     */
    fun clear(ctx: Context) {
        _missed.value = emptyList()
        _voicemails.value = emptyList()
        save(ctx)
        CallNotifications.cancelMissed(ctx)
        CallNotifications.cancelVoicemails(ctx)
    }

    /**
     * Keeps the last 10 digits so formatting and country prefixes match, e.g. "+1 (555) 123-4567"
     * becomes "5551234567".
     */
    private fun digits(s: String) = s.filter { it.isDigit() }.takeLast(10)
}
