/*
 * Shows a caller's voicemails, either as a full page or embedded in a line screen and limited to
 * that line. VoicemailsScreen gathers several flows: the view-model state, contacts turned into a
 * name lookup, the player's current voicemail, the group's lines, voicemail alerts and pending
 * deep links. It filters the rows by line, then shows nothing, a locked panel, an empty message or
 * a lazy list. Its effects refresh contacts once, refetch when the alert count changes, mirror
 * unread voicemails into notifications once the snapshot is fresh, and consume voicemail deep
 * links to start playback. The play helper and VoicemailRow are shared by callers that draw single
 * cards, and LockedNote is the banner used when the service is missing.
 */
package com.torrerio.app.feature.voicemail

import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material.icons.outlined.Voicemail
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.torrerio.app.calling.CallAlerts
import com.torrerio.app.calling.CallEngine
import com.torrerio.app.calling.VoicemailPlayer
import com.torrerio.app.feature.contacts.ContactsViewModel
import com.torrerio.app.navigation.AppLinks
import com.torrerio.app.ui.tr
import com.torrerio.app.ui.components.CallIconButton
import com.torrerio.app.ui.components.Lite
import com.torrerio.app.ui.components.LiteAlertZone
import com.torrerio.app.ui.components.LiteEmpty
import com.torrerio.app.ui.components.LiteGrad
import com.torrerio.app.ui.components.LiteHeader
import com.torrerio.app.ui.components.LineFilter
import com.torrerio.app.ui.components.OurLineFooter
import com.torrerio.app.ui.components.RoundIconButton
import com.torrerio.app.ui.components.cardWhen
import com.torrerio.app.ui.components.durationText
import com.torrerio.app.ui.components.liteCard
import com.torrerio.app.ui.components.numberKey
import com.torrerio.app.ui.components.pageBg
import com.torrerio.app.ui.components.parseInstant
import com.torrerio.app.ui.components.prettyNumber
import com.torrerio.app.ui.components.readable
import com.torrerio.shared.model.CallLogEntry
import org.koin.androidx.compose.koinViewModel
import org.koin.compose.koinInject

@Composable
fun VoicemailsScreen(
    vm: VoicemailsViewModel = koinViewModel(),
    contactsVm: ContactsViewModel = koinViewModel(),
    onClose: () -> Unit = {},
    onOpenCall: (number: String, at: String) -> Unit = { _, _ -> },
    embedded: Boolean = false,
    // When embedded in a line screen, show only this line's voicemails.
    lineNumber: String? = null,
) {
    val ctx = LocalContext.current
    val state by vm.state.collectAsStateWithLifecycle()
    val contacts by contactsVm.contacts.collectAsStateWithLifecycle()
    // Keys are normalised with numberKey so a row's number matches its contact even if the two are
    // formatted differently. If two contacts share a key, associate keeps the later one. The map
    // is rebuilt only when the contacts list changes.
    val names = remember(contacts) {
        contacts.associate { numberKey(it.number) to it.name }
    }
    // Holds the player's current voicemail, which is compared against a deep link's id below so
    // playback isn't toggled twice.
    val playing by VoicemailPlayer.playing.collectAsStateWithLifecycle()

    // Refresh contacts so the rows can show caller names.
    LaunchedEffect(Unit) { contactsVm.refresh() }

    // Line filter; cleared when the selected line is no longer in the group.
    val callEngine = koinInject<CallEngine>()
    val groupLines by callEngine.groupLines.collectAsStateWithLifecycle()
    // rememberSaveable keeps the chosen line across configuration changes. Null means all lines.
    var selected by rememberSaveable { mutableStateOf<String?>(null) }
    // The selection is reset during composition, not in an effect. For example, if the selected
    // line drops out of groupLines, selected becomes null and every voicemail shows again in the
    // same pass.
    if (selected != null && groupLines.none { it.e164 == selected }) selected = null

    // When embedded in a line, scope to that line's voicemails.
    val effective = if (embedded) lineNumber else selected
    // Embedded screens ignore the user's filter and use lineNumber instead. A null lineNumber,
    // like a null selection, lets every row through.
    val visible = state.items.filter { effective == null || it.lineNumber == effective }

    // The Unit key sets this up once when the screen enters composition. The disposal returned by
    // VoicemailPlayerDisposable runs when the screen leaves.
    DisposableEffect(Unit) { VoicemailPlayerDisposable() }

    // A voicemail notification means the server has new data; re-fetch.
    // Keyed on alerts.size so it reruns when the count changes.
    val alerts by CallAlerts.voicemails.collectAsStateWithLifecycle()
    // An empty alert list skips the refresh, so dismissing every notification does not trigger a
    // refetch.
    LaunchedEffect(alerts.size) { if (alerts.isNotEmpty()) vm.refresh() }

    // Sync the voicemail notifications with the unread voicemails, only once
    // the snapshot is fresh.
    LaunchedEffect(state.items, state.fresh) {
        // A stale snapshot could hold rows the server has since marked read, so syncing is skipped
        // until fresh is true.
        if (!state.fresh) return@LaunchedEffect
        CallAlerts.syncVoicemails(
            ctx,
            state.items.filter { !it.voicemailRead }.map {
                // If the timestamp can't be parsed, it falls back to 0L epoch millis rather than
                // dropping the notification.
                CallAlerts.Voicemail(
                    it.voicemailId!!,
                    it.peerNumber,
                    parseInstant(it.at)?.toEpochMilli() ?: 0L,
                    it.voicemailSec,
                )
            },
        )
    }

    // Deep link from a voicemail notification: consume it and play the linked
    // voicemail (unless it is already playing). Only links with filter 2 are
    // handled here.
    val link by AppLinks.recents.collectAsStateWithLifecycle()
    LaunchedEffect(link) {
        val req = link ?: return@LaunchedEffect
        // Links for other recents filters are left in place for their own screen to consume.
        if (req.filter != AppLinks.RECENTS_VOICEMAIL) return@LaunchedEffect
        // Clearing the shared link means it is handled once. Otherwise the effect would replay it
        // when the screen is composed again.
        AppLinks.recents.value = null
        req.play?.let { play ->
            if (playing != play) VoicemailPlayer.toggle(ctx, play)
            // This runs whether or not playback was toggled, so opening a link to the voicemail
            // already playing still marks it read.
            vm.markRead(play)
        }
    }

    // pageBg applies only on the full page. Embedded, the screen takes the host's background.
    Column(
        Modifier.fillMaxSize()
            .then(if (embedded) Modifier else Modifier.pageBg()),
    ) {
        // When embedded, the page header and the line filter are left out.
        if (!embedded) LiteHeader(tr("vm_title"))
        // The filter depends on state.items, not visible, so it stays on screen when the chosen
        // line has no voicemails and the user can switch back.
        if (!embedded && state.loaded && state.items.isNotEmpty()) {
            LineFilter(
                groupLines,
                selected,
                { selected = it },
                Modifier.readable().padding(start = 20.dp, end = 20.dp, bottom = 6.dp),
            )
        }
        when {
            // Nothing is drawn until the first load, so the empty or locked views don't flash.
            !state.loaded -> Unit
            // Locked only when the service is missing and there are no rows.
            !state.hasVoicemail && state.items.isEmpty() -> VoicemailLocked()
            // This also covers the case where items exist but none belong to the active line.
            visible.isEmpty() ->
                LiteEmpty(tr("vm_empty_title"), tr("vm_empty_sub"))
            else -> LazyColumn(
                Modifier.readable().fillMaxHeight(),
                contentPadding = PaddingValues(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 20.dp),
                verticalArrangement = Arrangement.spacedBy(10.dp),
            ) {
                // Alert banner zone at the top of the list.
                item(key = "zone") { LiteAlertZone(Modifier.padding(horizontal = 4.dp)) }
                // Without the service, existing rows are still listed, with the locked note above
                // them.
                if (!state.hasVoicemail) item {
                    LockedNote(Modifier.padding(horizontal = 4.dp, vertical = 4.dp))
                }
                // Keying by entry id keeps each row's composition state tied to its voicemail when
                // the list reorders. VoicemailItemContent builds the row content and is invoked
                // with this item scope and the index.
                items(visible.size, key = { visible[it].id }) { i ->
                    VoicemailItemContent(visible, names, ctx, vm, onOpenCall, playing, effective, groupLines)(this, i)
                }
            }
        }
    }
}

/**
 * If the entry has no voicemailId, nothing happens.
 */
internal fun play(ctx: android.content.Context, model: VoicemailsViewModel, item: CallLogEntry) {
    val vmId = item.voicemailId ?: return
    VoicemailPlayer.toggle(ctx, vmId)
    // markRead is only called for unread entries, so replaying a read voicemail sends no extra
    // request.
    if (!item.voicemailRead) model.markRead(vmId)
}

/**
 * One voicemail card — voicemail badge (red dot top-right when unread), contact
 * name or number, play button, Call, duration and date. The optional
 * [footerLabel]/[footerValue] pair adds a line footer below the card content.
 */
@Composable
internal fun VoicemailRow(
    entry: CallLogEntry,
    name: String?,
    playing: Boolean,
    onPlay: () -> Unit,
    onCall: () -> Unit,
    onOpen: () -> Unit,
    footerLabel: String? = null,
    footerValue: String? = null,
) {
    val entryRead = entry.voicemailRead
    // The whole card opens the entry. The play and call buttons inside have their own handlers.
    Column(Modifier.fillMaxWidth().liteCard().clickable(onClick = onOpen)) {
        Row(
            Modifier.fillMaxWidth().padding(start = 14.dp, top = 14.dp, end = 14.dp, bottom = if (footerLabel != null) 10.dp else 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Voicemail badge with a red unread dot.
            Box {
                Box(
                    Modifier.size(46.dp).clip(CircleShape).background(LiteGrad.purple),
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.Outlined.Voicemail, null, tint = Color.White,
                        modifier = Modifier.size(22.dp),
                    )
                }
                if (!entryRead) {
                    // The unread dot is a 12dp white circle padded by 2dp on each side, leaving an
                    // 8dp red centre. The white rim separates the dot from the purple badge.
                    Box(
                        Modifier.align(Alignment.TopEnd).size(12.dp).clip(CircleShape)
                            .background(Color.White).padding(2.dp).clip(CircleShape)
                            .background(Lite.red),
                    )
                }
            }
            Spacer(Modifier.width(14.dp))
            Column(Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(4.dp)) {
                Row(verticalAlignment = Alignment.CenterVertically) {
                    // Falls back to the formatted number when no contact name matched. Unread
                    // entries use a heavier weight.
                    Text(
                        name ?: prettyNumber(entry.peerNumber),
                        modifier = Modifier.weight(1f),
                        color = Lite.ink, fontSize = 17.sp,
                        fontWeight = if (!entryRead) FontWeight.ExtraBold else FontWeight.Bold,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                    )
                    Spacer(Modifier.width(8.dp))
                    // The icon and its label both switch on playing, so the button reads Stop
                    // while this voicemail plays.
                    RoundIconButton(if (playing) Icons.Filled.Stop else Icons.Filled.PlayArrow,
                                    tr(if (playing) "lite_vm_stop" else "lite_vm_play"), Lite.blueSoft, Lite.blue,
                                    40.dp, 20.dp, onPlay)
                    Spacer(Modifier.width(4.dp))
                    CallIconButton(tr("call"), onCall)
                }
                // First the voicemail length, then the call time formatted for cards.
                Text(durationText(entry.voicemailSec), color = Lite.label,
                     fontSize = 14.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
                Text(cardWhen(entry.at), color = Lite.muted,
                     fontSize = 13.sp, maxLines = 1, overflow = TextOverflow.Ellipsis)
            }
        }
        // footerValue is shown only when footerLabel is set. A value without a label is ignored.
        if (footerLabel != null) {
            OurLineFooter(footerLabel, footerValue)
        }
    }
}

/**
 * Shown when the account doesn't have the voicemail service and there are no
 * voicemails to list.
 */
@Composable
private fun VoicemailLocked() {
    // Centred column used when the account has no voicemail service and no voicemails.
    Column(
        Modifier.readable(480.dp).padding(horizontal = 28.dp).padding(top = 64.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Box(
            Modifier.size(72.dp).clip(CircleShape).background(Lite.blueSoft),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                Icons.Outlined.Voicemail, null, tint = Lite.blue,
                modifier = Modifier.size(34.dp),
            )
        }
        Text(tr("vm_title"), Modifier.padding(top = 16.dp),
             color = Lite.ink, fontSize = 20.sp, fontWeight = FontWeight.Bold)

        // What the service adds, as a short checklist.
        Column(
            Modifier.padding(top = 18.dp).fillMaxWidth()
                .clip(RoundedCornerShape(14.dp)).background(Color(0xFFF7F8FA))
                .padding(horizontal = 18.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Two fixed checklist entries drawn by Feature.
            Feature(tr("vm_feature_1"))
            Feature(tr("vm_feature_2"))
        }

        LockedNote(Modifier.padding(top = 20.dp))
    }
}

/**
 * One checklist line with a check icon and text.
 */
@Composable
private fun Feature(text: String) {
    Row {
        // The 2dp top offset plus the 18dp icon totals 22, matching the text's 22sp line height at
        // default font scale, so the check lines up with the first line when the text wraps.
        Icon(Icons.Filled.Check, null, tint = Lite.blue, modifier = Modifier.padding(top = 2.dp).size(18.dp))
        Spacer(Modifier.width(10.dp))
        Text(text, color = Lite.iconInk, fontSize = 15.sp, lineHeight = 22.sp)
    }
}

/**
 * Static note that the voicemail service isn't available — it doesn't route
 * anywhere.
 */
@Composable
internal fun LockedNote(modifier: Modifier = Modifier) {
    // The caller's modifier comes first in the chain, so any padding it carries sits outside the
    // clipped background and acts as an outer margin.
    Text(
        tr("vm_locked"),
        modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(Color(0xFFFEF3C7))
            .padding(horizontal = 16.dp, vertical = 10.dp),
        color = Color(0xFF92400E), fontSize = 15.sp,
        textAlign = TextAlign.Center, lineHeight = 21.sp,
    )
}
