package com.torrerio.app.ui.components

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.torrerio.app.ui.tr
import com.torrerio.shared.i18n.Lang
import com.torrerio.shared.i18n.Strings
import com.torrerio.shared.model.MemberState
import java.time.Instant
import java.time.format.DateTimeFormatter

/** Process-wide notice text: any screen posts `Notice.show(...)`; `dismiss()` clears it. */
object Notice {
    private val _text = MutableStateFlow<String?>(null)
    val text: StateFlow<String?> = _text.asStateFlow()
    /**
     * Replaces any current text. StateFlow skips equal values, so reposting the same text emits
     * nothing.
     */
    fun show(text: String) {
        _text.value = text
    }
    fun dismiss() {
        _text.value = null
    }
}

/**
 * Text for a blocked member state: the call-blocked copy when [call] is set, otherwise the line
 * banner copy. Returns `null` for [MemberState.STANDBY].
 *
 * [minutesBackAt] is the ISO instant the minutes come back, filled in as `{date}` in the
 * minutes-out copy.
 */
fun blockedText(state: MemberState, minutesBackAt: String?, call: Boolean): String? {
    // Null when no instant is given or it fails to parse; minutes-out then falls back to the
    // undated copy.
    val backDate = minutesBackAt?.let { shortDate(it) }
    val key = when (state) {
        MemberState.STANDBY -> return null
        MemberState.STORED -> if (call) "call_blocked_stored" else "line_banner_stored"
        MemberState.EXPIRED -> if (call) "call_blocked_expired" else "line_banner_expired"
        MemberState.SUSPENDED -> if (call) "call_blocked_suspended" else "line_banner_suspended"
        MemberState.MINUTES_OUT -> when {
            // The dated copy is chosen only when a date was formatted, so its {date} placeholder
            // is never left blank.
            backDate != null -> if (call) "call_blocked_minutes_back" else "line_banner_minutes_back"
            else -> if (call) "call_blocked_minutes" else "line_banner_minutes"
        }
    }
    // Copy without a {date} placeholder passes through unchanged.
    return Strings.t(key).replace("{date}", backDate.orEmpty())
}

/** Formats an ISO instant as a short, locale-appropriate date ("May 18" / "5月18日"). Null on failure. */
fun shortDate(iso: String, lang: Lang = Strings.lang.value): String? = runCatching {
    val l = lang
    val locale = l.locale()
    // Converted in the app zone, so the shown day can differ from the instant's UTC day.
    val date = Instant.parse(iso).atZone(appZone()).toLocalDate()
    val pattern = when (l) {
        // Chinese gets a fixed month-day pattern; other languages take the locale's best match for
        // MMMd.
        Lang.ZH, Lang.ZH_TW -> "M月d日"
        else -> bestPattern(locale, "MMMd")
    }
    DateTimeFormatter.ofPattern(pattern, locale).format(date)
}.getOrNull()

/**
 * Host for [Notice] — renders the current notice message as a [PaxDialog] with a "Got it"
 * acknowledgement; both dismiss paths call [Notice.dismiss].
 */
@Composable
fun NoticeHost() {
    val text by Notice.text.collectAsStateWithLifecycle()
    val message = text ?: return  // no stored notice → nothing to show
    PaxDialog(
        message = message,
        onDismiss = { Notice.dismiss() },
        confirmText = tr("lite_got_it"),
        onConfirm = { Notice.dismiss() },
    ) { }
}
