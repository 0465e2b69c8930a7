package com.torrerio.app.feature.contactdetail

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Message
import androidx.compose.material.icons.filled.CallMade
import androidx.compose.material.icons.filled.CallMissed
import androidx.compose.material.icons.filled.CallReceived
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.PersonAdd
import androidx.compose.material.icons.outlined.Voicemail
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.torrerio.app.calling.CallEngine
import com.torrerio.app.feature.contacts.ContactsViewModel
import com.torrerio.app.feature.dialer.DialerViewModel
import com.torrerio.app.feature.messages.rememberSmsOpen
import com.torrerio.app.ui.components.Lite
import com.torrerio.app.ui.components.Hairline
import com.torrerio.app.ui.components.LiteActionButton
import com.torrerio.app.ui.components.LiteAvatar
import com.torrerio.app.ui.components.LiteTopBar
import com.torrerio.app.ui.components.ZoneNote
import com.torrerio.app.ui.components.avatarText
import com.torrerio.app.ui.components.callTapped
import com.torrerio.app.ui.components.cardWhen
import com.torrerio.app.ui.components.copyNumber
import com.torrerio.app.ui.components.durationText
import com.torrerio.app.ui.components.isMissed
import com.torrerio.app.ui.components.isVoicemail
import com.torrerio.app.ui.components.liteCard
import com.torrerio.app.ui.components.lineNote
import com.torrerio.app.ui.components.numberKey
import com.torrerio.app.ui.components.OurLineRow
import com.torrerio.app.ui.components.pageBg
import com.torrerio.app.ui.components.prettyNumber
import com.torrerio.app.ui.components.readable
import com.torrerio.app.ui.tr
import com.torrerio.shared.model.CallLogEntry
import com.torrerio.shared.model.Direction
import org.koin.androidx.compose.koinViewModel
import org.koin.compose.koinInject

/**
 * Call info for a single number.
 *
 * It shows the person (or the plain number), a row of big actions
 * (Call · Message · Copy), and the full call history with this number — every
 * row a quiet `icon + what-happened + when`, plus its "Our line" / "Left on
 * &lt;num&gt;" footprint (shown only when we own ≥2 lines).
 */
@Composable
fun CallInfoScreen(
    number: String,
    onBack: () -> Unit,
    onCreateContact: () -> Unit,
    onMessage: (String) -> Unit,
    dialerVm: DialerViewModel = koinViewModel(),
    contactsVm: ContactsViewModel = koinViewModel(),
) {
    val state by dialerVm.state.collectAsStateWithLifecycle()
    val contacts by contactsVm.contacts.collectAsStateWithLifecycle()
    // Keyed on Unit, so the contact list is refreshed once when the screen enters composition, not
    // on every recomposition.
    LaunchedEffect(Unit) { contactsVm.refresh() }
    // Group lines: how many lines we own decides whether the per-row
    // "Our line" footprint shows at all.
    val engine: CallEngine = koinInject()
    val lines by engine.groupLines.collectAsStateWithLifecycle()
    val ctx = LocalContext.current

    // Contacts and history are both matched through numberKey on each side, so entries match when
    // their keys agree even if the raw strings differ.
    val key = numberKey(number)
    // Contact name for this number, if it is saved.
    val name = contacts.firstOrNull { numberKey(it.number) == key }?.name
    // Every call on record with this number (all lines).
    val history = remember(state.callHistory, key) {
        state.callHistory.filter { numberKey(it.peerNumber) == key }
    }

    // The top bar sits outside the scrolling column, so it stays put while the content scrolls.
    Column(Modifier.fillMaxSize().pageBg()) {
        LiteTopBar(onBack)
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .readable()
                .padding(horizontal = 16.dp)
                .padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // ── Person header: big avatar + name/number. —
            Column(
                Modifier.fillMaxWidth().padding(top = 4.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // An unsaved number passes an empty name, leaving avatarText only the number to
                // work from.
                LiteAvatar(avatarText(name ?: "", number), size = 76.dp)
                Spacer(Modifier.height(10.dp))
                Text(name ?: prettyNumber(number), color = Lite.ink, fontSize = 30.sp, fontWeight = FontWeight.Bold)
                // The number line appears only under a saved name; otherwise the title already
                // shows it.
                if (name != null) {
                    Text(prettyNumber(number), color = Lite.muted, fontSize = 15.sp, modifier = Modifier.padding(top = 2.dp))
                }
            }

            // ── Our actions: Call · Message · Copy — nothing more.
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.Top,
            ) {
                LiteActionButton(Icons.Outlined.Call, tr("call"), Lite.greenSoft, Lite.greenInk) {
                    callTapped(ctx, number)
                }
                // Message only when SMS is open (no dead button).
                val smsOpen = rememberSmsOpen()
                // When SMS is closed the button is left out, and the centred spacing re-centres
                // Call and Copy.
                if (smsOpen) {
                    LiteActionButton(Icons.AutoMirrored.Outlined.Message, tr("lite_msg_short"), Lite.blueSoft, Lite.blue) {
                        onMessage(name.orEmpty())
                    }
                }
                LiteActionButton(Icons.Outlined.ContentCopy, tr("lite_copy"), Lite.iconBtn, Lite.iconInk) {
                    // The formatted number is copied, not the raw one.
                    copyNumber(ctx, prettyNumber(number))
                }
            }

            // ── Call history — full list, each row with
            // its "Our line"/"Left on" footprint. —
            if (history.isNotEmpty()) {
                Column(Modifier.fillMaxWidth().liteCard(18.dp)) {
                    Text(
                        text = if (history.size > 1) {
                            // The plural label fills its {n} placeholder with the count, e.g. 3
                            // calls gives the string with "3" in it. A single call uses the label
                            // with no count.
                            tr("lite_call_history_n").replace("{n}", history.size.toString())
                        } else {
                            tr("lite_call_history")
                        },
                        color = Lite.label,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium,
                        modifier = Modifier.padding(start = 16.dp, top = 12.dp, bottom = 4.dp),
                    )
                    history.forEachIndexed { i, e ->
                        // The per-row "Our line" footprint is shown only when we
                        // actually own ≥2 lines.
                        val onLine = e.lineNumber?.takeIf { lines.size > 1 }
                        // The note is looked up from the entry's own line number even when onLine
                        // is null; CallRow ignores it in that case.
                        CallRow(e, onLine, lineNote(lines, e.lineNumber))
                        // Dividers go between rows only, never after the last. The 46dp inset is
                        // 16dp row padding + 18dp icon + 12dp spacer, so the line starts under the
                        // text column.
                        if (i < history.lastIndex) Hairline(Modifier.padding(start = 46.dp))
                    }
                    // Trailing context note, shown once for the whole list.
                    ZoneNote(Modifier.padding(horizontal = 4.dp))
                }
            }

            // ── Save as contact — only when the number isn't in book yet. —
            if (name == null) {
                Row(
                    Modifier
                        .fillMaxWidth()
                        .liteCard(18.dp)
                        .clickable(onClick = onCreateContact)
                        .heightIn(min = 52.dp)
                        .padding(horizontal = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(Icons.Outlined.PersonAdd, null, tint = Lite.blue, modifier = Modifier.size(20.dp))
                    Spacer(Modifier.width(12.dp))
                    Text(tr("lite_save_contact"), color = Lite.blue, fontSize = 16.sp)
                }
            }
        }
    }
}

/** One call-history row: direction/result mark, what-happened + when (one line
 *  each), and the trailing "Our line" / "Left on …" footprint underneath. */
@Composable
private fun CallRow(e: CallLogEntry, lineNumber: String?, lineNote: String?) {
    // Voicemail is treated as missed in display so it goes red, but keeps
    // the voicemail icon + the duration suffix.
    val isVoicemail = e.isVoicemail()
    // Voicemail counts as missed, so the red tint applies to it too.
    val missed = e.isMissed() || isVoicemail
    // Voicemail is tested before missed, so it keeps its own icon despite being marked missed.
    val icon = when {
        isVoicemail -> Icons.Outlined.Voicemail
        missed -> Icons.Filled.CallMissed
        e.direction == Direction.OUTBOUND -> Icons.Filled.CallMade
        else -> Icons.Filled.CallReceived
    }
    val what = when {
        // The voicemail suffix uses voicemailSec, not durationSec. A zero length shows the bare
        // label, e.g. 0 gives just the voicemail text, 42 adds " · " and durationText(42).
        isVoicemail -> tr("lite_call_voicemail") + if (e.voicemailSec > 0) " · " + durationText(e.voicemailSec) else ""
        missed -> tr("lite_call_missed")
        // Missed calls never get a duration; only answered outbound and inbound calls show one,
        // and only when it is above zero.
        e.direction == Direction.OUTBOUND -> tr("lite_call_out") + if (e.durationSec > 0) " · " + durationText(e.durationSec) else ""
        else -> tr("lite_call_in") + if (e.durationSec > 0) " · " + durationText(e.durationSec) else ""
    }
    Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 10.dp), verticalAlignment = Alignment.Top) {
        Icon(icon, null, tint = if (missed) Lite.red else Lite.muted, modifier = Modifier.padding(top = 2.dp).size(18.dp))
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
            Text(what, color = if (missed) Lite.red else Lite.ink, fontSize = 15.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(cardWhen(e.at), color = Lite.muted, fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            // "Our line" / "Left on <num>" footprint — only with ≥2 lines.
            if (lineNumber != null) OurLineRow(lineNumber, lineNote, e.direction != Direction.OUTBOUND)
        }
    }
}
