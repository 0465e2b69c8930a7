/*
 * Builds the Recents screen by collecting dialer state, contacts, group lines, voicemail playback
 * and alert flows, then narrowing the call history by tab and by line before merging it into
 * cards. The tab index and the line filter live in saveable state and feed a chain of lists:
 * calls, then filtered, then shown, then merged, and merged drives the LazyColumn. The Voicemail
 * tab swaps the list for an embedded VoicemailsScreen. Side effects set the alerts foreground flag
 * while the screen is composed, refresh history when alert counts change, push unread voicemails
 * to CallAlerts once history is fresh, and apply incoming recents links. RecentRow draws one card
 * from a single entry, and the private helpers format numbers and parse timestamps.
 */
package com.torrerio.app.feature.dialer

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.CallMade
import androidx.compose.material.icons.filled.CallMissed
import androidx.compose.material.icons.filled.CallReceived
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.outlined.Voicemail
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.torrerio.app.calling.CallAlerts
import com.torrerio.app.calling.CallEngine
import com.torrerio.app.calling.VoicemailPlayer
import com.torrerio.app.feature.contacts.ContactsViewModel
import com.torrerio.app.feature.voicemail.VoicemailsScreen
import com.torrerio.app.navigation.AppLinks
import com.torrerio.app.ui.tr
import com.torrerio.app.ui.components.Lite
import com.torrerio.app.ui.components.LiteGrad
import com.torrerio.app.ui.components.LiteEmpty
import com.torrerio.app.ui.components.LiteHeader
import com.torrerio.app.ui.components.LiteSegmented
import com.torrerio.app.ui.components.OurLineFooter
import com.torrerio.app.ui.components.cardWhen
import com.torrerio.app.ui.components.durationText
import com.torrerio.app.ui.components.isMissed
import com.torrerio.app.ui.components.isVoicemail
import com.torrerio.app.ui.components.liteCard
import com.torrerio.app.ui.components.mergeCalls
import com.torrerio.app.ui.components.numberKey
import com.torrerio.app.ui.components.pageBg
import com.torrerio.app.ui.components.prettyNumber
import com.torrerio.app.ui.components.readable
import com.torrerio.app.ui.components.RoundIconButton
import com.torrerio.shared.model.CallLogEntry
import com.torrerio.shared.model.Direction
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel

// ───────── Recents ─────────
@Composable
fun CallsScreen(
    viewModel: DialerViewModel = koinViewModel(),
    contactsVm: ContactsViewModel = koinViewModel(),
    onBack: () -> Unit = {},
    onOpenCall: (String, String) -> Unit = { _, _ -> },
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    val contacts by contactsVm.contacts.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // All / Missed / Voicemail tabs + an optional "our line" filter.
    val filter = rememberSaveable { mutableIntStateOf(0) }
    // Group lines come from the injected CallEngine and feed both the header line selector and the
    // stale-filter check below.
    val engine = koinInject<CallEngine>()
    val groupLines by engine.groupLines.collectAsStateWithLifecycle()
    // Holds the e164 of one group line, or null for all numbers; being saveable, the choice
    // survives configuration changes.
    val lineFilter = rememberSaveable { mutableStateOf<String?>(null) }
    // Drop a line filter whose line is no longer among our group lines.
    if (lineFilter.value != null && groupLines.none { it.e164 == lineFilter.value }) lineFilter.value = null
    val playing by VoicemailPlayer.playing.collectAsStateWithLifecycle()
    // Missed-call / voicemail alerts: each count key re-fires its effect when
    // an alert lands while this list is open.
    val missedAlert by CallAlerts.missed.collectAsStateWithLifecycle()
    val voicemailAlert by CallAlerts.voicemails.collectAsStateWithLifecycle()
    // Notification / last-call shortcuts land on a filter via a nullable token.
    val recentsRequest by AppLinks.recents.collectAsStateWithLifecycle()
    // The Unit key means contacts refresh once each time the screen enters composition, not on
    // every recomposition.
    LaunchedEffect(Unit) { contactsVm.refresh() }

    // Contact names keyed by normalized number.
    val contactNames: Map<String, String?> =
        remember(contacts) { contacts.associate { numberKey(it.number) to it.name } }
    // Prefers the number whose leaseId matches the selected lease and falls back to the first; it
    // is null when myNumbers is empty.
    val currentNumber = state.myNumbers.firstOrNull { it.leaseId == state.selectedLeaseId }
        ?: state.myNumbers.firstOrNull()

    val calls = state.callHistory
    // Tab 0 is All, 1 is Missed and 2 is Voicemail. The Missed tab also keeps voicemails, and tab
    // 2 falls into else here because the list is not shown on that tab.
    val filtered = when (filter.intValue) {
        1 -> calls.filter { it.isMissed() || it.isVoicemail() }
        else -> calls
    }
    // Runs after the tab filter; with a line selected, entries whose lineNumber differs, including
    // a null lineNumber, are dropped.
    val shown = filtered.filter { c -> lineFilter.value == null || c.lineNumber == lineFilter.value }
    // Keyed on shown, so merging reruns only when the visible list changes; each merged group
    // exposes a newest entry used below.
    val merged = remember(shown) { mergeCalls(shown) }

    // The flag stays true for as long as this screen is composed and is reset on dispose, so
    // CallAlerts can tell whether Recents is open.
    androidx.compose.runtime.DisposableEffect(Unit) {
        CallAlerts.foreground = true
        onDispose { CallAlerts.foreground = false }
    }
    // Keyed on the count, so the effect reruns whenever the number of missed alerts changes,
    // including on first composition. History is refreshed only when the list is non-empty, but
    // seenMissed runs on every pass.
    androidx.compose.runtime.LaunchedEffect(missedAlert.size) {
        if (missedAlert.isNotEmpty()) viewModel.refreshHistory()
        CallAlerts.seenMissed(context)
    }
    // Same pattern for voicemail alerts, without marking anything seen here.
    androidx.compose.runtime.LaunchedEffect(voicemailAlert.size) {
        if (voicemailAlert.isNotEmpty()) viewModel.refreshHistory()
    }
    // Once the history is fresh, hand the unread voicemails to the alerts.
    androidx.compose.runtime.LaunchedEffect(calls, state.historyFresh) {
        // While history is not yet fresh, nothing is synced, so a stale list does not replace the
        // alerts' voicemail set.
        if (!state.historyFresh) return@LaunchedEffect
        val current = state.callHistory
        // Every unread voicemail must carry a voicemailId or the non-null assertion throws. An
        // unparseable timestamp becomes 0 through epochOf.
        CallAlerts.syncVoicemails(
            context,
            current.filter { it.isVoicemail() && !it.voicemailRead }
                .map { c -> CallAlerts.Voicemail(c.voicemailId!!, c.peerNumber, epochOf(c.at), c.voicemailSec) },
        )
    }
    // A link to the voicemail filter switches the tab and stays set; any other
    // link is cleared and picks Missed or All.
    androidx.compose.runtime.LaunchedEffect(recentsRequest) {
        // A null token means no pending link.
        val req = recentsRequest ?: return@LaunchedEffect
        // The voicemail link is left in AppLinks.recents; because the effect is keyed on that
        // value, it will not fire again until the value changes.
        if (req.filter == AppLinks.RECENTS_VOICEMAIL) { filter.intValue = 2; return@LaunchedEffect }
        // Clearing the token reruns this effect with null, which returns at once; the filter is
        // then set from the request already captured in req.
        AppLinks.recents.value = null
        filter.intValue = if (req.filter == AppLinks.RECENTS_MISSED) 1 else 0
    }

    Column(modifier = Modifier.fillMaxSize().pageBg()) {
        LiteHeader(tr("nav_recents")) {
            Box {
                // Maps the selected e164 to a segment index: 0 is all numbers and a line is 1 plus
                // its position. With lines [A, B] and B selected, indexOfFirst gives 1, so idx is
                // 2. An e164 not in the list falls back to 0.
                val idx = lineFilter.value?.let { e -> groupLines.indexOfFirst { it.e164 == e }.takeIf { it >= 0 } }?.plus(1) ?: 0
                // The selection callback reverses that mapping: 0 clears the filter and k picks
                // groupLines[k - 1].
                LiteSegmented(
                    listOf(tr("filter_all_numbers")) + groupLines.map { prettyNumber(it.e164) },
                    idx,
                    { sel -> lineFilter.value = if (sel == 0) null else groupLines[sel - 1].e164 },
                    modifier = Modifier.widthIn(max = 170.dp),
                )
            }
        }
        LiteSegmented(
            listOf(tr("all"), tr("missed"), tr("nav_voicemail")),
            filter.intValue,
            { filter.intValue = it },
            modifier = Modifier.readable().padding(start = 20.dp, top = 2.dp, end = 20.dp, bottom = 8.dp),
        )

        // The embedded voicemail list receives the line filter, so a line chosen in the header
        // also narrows voicemails.
        if (filter.intValue == 2) {
            // The voicemail tab shows the shared VoicemailsScreen, embedded.
            VoicemailsScreen(onOpenCall = onOpenCall, embedded = true, lineNumber = lineFilter.value)
        } else {
        // Emptiness is checked on shown, before merging, and the empty state replaces the whole
        // list, including the zone note.
        if (shown.isEmpty()) {
            LiteEmpty(tr("lite_empty_calls"))
        } else LazyColumn(
            modifier = Modifier.readable().fillMaxHeight(),
            contentPadding = androidx.compose.foundation.layout.PaddingValues(start = 16.dp, end = 16.dp, bottom = 20.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // The zone note is always the first item, under the fixed key "zone".
            item(key = "zone") { CallsScreenZoneNote() }
            for (call in merged) {
                val newest = call.newest
                // Each group's newest id is its LazyColumn key, so newest ids must be unique
                // across merged groups and must not equal "zone".
                item(key = newest.id) {
                    RecentItem(newest, call, contactNames, currentNumber, onOpenCall, context, viewModel, groupLines, lineFilter, playing)
                }
            }
        }
        }
    }

}

/** One call-log/voicemail card; voicemail rows get a play button. */
@Composable
internal fun RecentRow(
    entry: CallLogEntry,
    count: Int,
    name: String?,
    lineName: String?,
    lineNumber: String?,
    onClick: () -> Unit,
    onLongClick: () -> Unit,
    isPlaying: Boolean = false,
    onPlayToggle: () -> Unit = {},
) {
    val vm = entry.isVoicemail()
    // Missed and voicemail entries both count as alerts, which selects the red chip and the red
    // title and count.
    val alert = entry.isMissed() || vm
    val unread = vm && !entry.voicemailRead
    val outbound = entry.direction == Direction.OUTBOUND
    // Order matters: voicemail is tested before missed, so an entry that is both gets the
    // voicemail icon, and any other missed entry gets the missed icon before direction is looked
    // at.
    val icon = when {
        vm -> Icons.Outlined.Voicemail
        alert -> Icons.Filled.CallMissed
        outbound -> Icons.Filled.CallMade
        else -> Icons.Filled.CallReceived
    }
    // Voicemail and inbound rows add their length when known; outbound rows
    // show "Unanswered" without one.
    val detail = if (vm) "${tr("lite_call_voicemail")}${if (entry.voicemailSec > 0) " · ${durationText(entry.voicemailSec)}" else ""}"
        else if (entry.isMissed()) tr("lite_call_missed")
        else if (outbound) "${tr("lite_call_out")} · ${if (entry.durationSec > 0) durationText(entry.durationSec) else tr("lite_call_unanswered")}"
        else "${tr("lite_call_in")}${if (entry.durationSec > 0) " · ${durationText(entry.durationSec)}" else ""}"
    // Falls back from the contact name to the pretty-printed peer number, but only when that
    // number holds a digit; a peer string with no digits shows the unknown-caller label.
    val titleBase = name
        ?: entry.peerNumber.takeIf { it.any(Char::isDigit) }?.let { prettyNumber(it) }
        ?: tr("lite_unknown_caller")
    val grad = LiteGrad
    // Alerts take red whatever their direction; other rows are blue when outbound and green
    // otherwise.
    val chipBrush = when {
        alert -> grad.Red
        outbound -> grad.blue
        else -> grad.green
    }
    Column(modifier = Modifier.fillMaxWidth().liteCard().clickable(onClick = onClick)) {
        // Bottom padding shrinks from 14dp to 10dp when the line footer follows the row.
        Row(
            modifier = Modifier.fillMaxWidth().padding(start = 14.dp, end = 14.dp, top = 14.dp, bottom = if (lineName != null) 10.dp else 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Box(modifier = Modifier.size(46.dp).clip(CircleShape).background(chipBrush), contentAlignment = Alignment.Center) {
                Icon(icon, null, modifier = Modifier.size(22.dp), tint = androidx.compose.ui.graphics.Color.White)
            }
            Spacer(Modifier.width(14.dp))
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // The title uses weight(1f, fill = false), so a long name ellipsizes inside
                    // this row while the count suffix keeps its room.
                    Row(modifier = Modifier.weight(1f), verticalAlignment = Alignment.CenterVertically) {
                        // Name and "(N)" share the same red/ink color.
                        Text(
                            // Missed and voicemail → red; others ink. Unread
                            // voicemails are extra bold.
                            titleBase,
                            modifier = Modifier.weight(1f, fill = false),
                            color = if (alert) Lite.red else Lite.ink,
                            fontSize = 17.sp,
                            fontWeight = if (unread) FontWeight.ExtraBold else FontWeight.Bold,
                            maxLines = 1,
                            overflow = TextOverflow.Ellipsis,
                        )
                        // A single call shows no count; merged groups show the count, for example
                        // " (3)".
                        if (count > 1) Text(
                            " ($count)",
                            color = if (alert) Lite.red else Lite.ink,
                            fontSize = 17.sp,
                            fontWeight = FontWeight.Normal,
                            maxLines = 1,
                            softWrap = false,
                        )
                    }
                    // Only voicemail rows get the play/stop button. Its icon and label follow
                    // isPlaying, and tapping it calls onPlayToggle instead of the card's onClick.
                    if (vm) {
                        Spacer(Modifier.width(8.dp))
                        RoundIconButton(
                            if (isPlaying) Icons.Filled.Stop else Icons.Filled.PlayArrow,
                            tr(if (isPlaying) "lite_vm_stop" else "lite_vm_play"),
                            Lite.blueSoft,
                            Lite.blue,
                            40.dp,
                            20.dp,
                            onClick = onPlayToggle,
                        )
                    }
                }
                // Single-line detail with ellipsis.
                Text(
                    detail,
                    color = Lite.label,
                    fontSize = 14.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
                // Time under the detail.
                Text(
                    cardWhen(entry.at),
                    color = Lite.muted,
                    fontSize = 13.sp,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // "Our line" footer, shown when the row has a line name.
        if (lineName != null) OurLineFooter(lineName, lineNumber, !outbound)
    }
}

/** Strips a leading 1 and writes 10-digit numbers as 555-123-4567; anything
 *  else goes through prettyNumber. */
private fun dashNumber(raw: String): String {
    // Keeps digits only, so spaces, brackets, dashes and a plus sign are dropped first.
    var d = raw.filter { it.isDigit() }
    if (d.length == 11 && d.startsWith("1")) d = d.drop(1)
    // Any other digit count goes to prettyNumber with the raw string, not the stripped digits.
    return if (d.length == 10) "${d.substring(0, 3)}-${d.substring(3, 6)}-${d.substring(6)}" else prettyNumber(raw)
}

/** Parse a server ISO timestamp (both offset and `Z`-suffixed forms) to epoch ms. */
private fun epochOf(at: String): Long = runCatching { java.time.Instant.parse(at).toEpochMilli() }
    .recoverCatching { java.time.OffsetDateTime.parse(at).toInstant().toEpochMilli() }
    .getOrDefault(0L)
