/*
 * Compose pieces for choosing which group line an outgoing call is placed from, and for labelling,
 * filtering and showing those lines elsewhere. DialChooserHost reads the pending ask from
 * DialChooser and the group lines from CallEngine.groupLines. It shows a dialog with the
 * destination, its contact name once found, and the line list; confirming starts CallActivity.dial
 * only when the picked line is on standby. MemberText, DefaultTag and memberStateLabel render one
 * line's label. LineFilter reports a line's e164, or null for all numbers, through onSelect, while
 * lineShort, lineNote and OurLineRow turn a number back into a line's note or name.
 */
package com.torrerio.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.automirrored.filled.ArrowForward
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.torrerio.app.calling.CallActivity
import com.torrerio.app.calling.CallEngine
import com.torrerio.app.ui.tr
import com.torrerio.shared.model.Contact
import com.torrerio.shared.model.GroupMember
import com.torrerio.shared.model.MemberState
import com.torrerio.shared.repository.ContactsRepository
import org.koin.compose.koinInject

/**
 * Shows the line picker dialog while [DialChooser] has a pending ask.
 */
@Composable
fun DialChooserHost() {
    // With no pending ask, the elvis return ends this composable early, so no dialog and no
    // injections happen.
    val dial = DialChooser.ask.collectAsStateWithLifecycle().value ?: return
    val engine: CallEngine = koinInject()
    val contacts: ContactsRepository = koinInject()
    val lines by engine.groupLines.collectAsStateWithLifecycle()
    val ctx = LocalContext.current

    // Cache first, one fetch if the cache has no match.
    val name = remember(dial.dest) { mutableStateOf<String?>(null) }
    // Both the remembered state and the effect are keyed on dial.dest, so a new destination resets
    // the name to null and restarts the lookup; the old name is never shown beside the new number.
    LaunchedEffect(dial.dest) {
        val dk = numberKey(dial.dest)
        // The fetch runs only when the cache gave no name; a failed fetch becomes null through
        // getOrNull, and the dialog then shows the number alone.
        name.value = findContactName(dk, contacts.cachedList())
            ?: findContactName(dk, contacts.list().getOrNull())
    }

    // Only the picked line, and only while it is on standby, can be called from.
    val callLine = lines.firstOrNull {
            // The match is on oid against dial.picked, not on the number; an unknown picked id
            // gives null just as a non-standby line does.
            it.oid == dial.picked && it.state == MemberState.STANDBY
        }

    PaxDialog(
        title = tr("dial_pick_title"),
        onDismiss = DialChooser::close,
        confirmText = tr("dial_call"),
        onConfirm = {
            if (callLine != null) {
                // The ask is cleared before the call activity starts. When callLine is null the
                // tap does nothing and the dialog stays open.
                DialChooser.close()
                // The destination and lease come from the ask, and the caller-side number is the
                // chosen line's e164.
                CallActivity.dial(ctx, dial.dest, dial.leaseId, callLine.e164)
            }
        },
        dismissText = tr("lite_cancel"),
    ) {
        // With a found name "Ana" this reads "Ana" followed by two spaces and the formatted
        // number; without a name it is the formatted number alone.
        DialogText(
            name.value?.let { it + "  " + prettyNumber(dial.dest) } ?: prettyNumber(dial.dest),
            Lite.muted,
            14,
        )
        Spacer(Modifier.height(12.dp))
        ChoiceList {
            DialChooserHostChoiceList(lines, dial)
        }
        // Say in words when no line in the group is on standby.
        if (lines.none { it.state == MemberState.STANDBY }) {
            Spacer(Modifier.height(10.dp))
            DialogText(
                tr("dial_none_usable"),
                Lite.red,
                13,
            )
        }
    }
}

/** A line's name with its default tag; below it the note and,
 *  when [reasonAsNote] is set, the line's state. */
@Composable
fun MemberText(
    m: GroupMember,
    modifier: Modifier = Modifier,
    expired: Boolean = false,
    reasonAsNote: Boolean = expired,
) {
    // reasonAsNote defaults to expired, so an expired row shows its state unless the caller passes
    // false.
    Column(modifier) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                m.display,
                color = if (expired) Lite.muted else Lite.ink,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
            )
            // Only the default line gets the tag after its name, spaced 8 dp from it.
            if (m.isDefault) {
                Spacer(Modifier.width(8.dp))
                DefaultTag()
            }
        }
        // Note and, optionally, the state label on one line.
        val why =
            if (reasonAsNote) memberStateLabel(m.state) else null
        // For note "Work" with reasonAsNote set and state EXPIRED this gives "Work · " plus the
        // expired label; with no note and no reason it is empty and the second row is skipped.
        val sub = listOfNotNull(m.note, why).joinToString(" · ")
        if (sub.isNotEmpty()) {
            Text(
                sub,
                Modifier.padding(top = 2.dp),
                color = if (expired) Lite.red.copy(alpha = 0.8f) else Lite.muted,
                fontSize = 13.sp,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/** Small badge marking the group's default line. */
@Composable
fun DefaultTag() {
    Text(
        tr("default_tag"),
        Modifier
            .clip(RoundedCornerShape(6.dp))
            .background(Lite.blueSoft)
            .padding(horizontal = 6.dp, vertical = 2.dp),
        color = Lite.blue,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
        maxLines = 1,
    )
}

/**
 * The when has no else branch, so each MemberState needs its own label here; adding a state
 * without one stops the build.
 */
@Composable
fun memberStateLabel(s: MemberState): String = when (s) {
    MemberState.STANDBY -> tr("member_standby")
    MemberState.STORED -> tr("line_state_stored")
    MemberState.SUSPENDED -> tr("line_state_suspended")
    MemberState.EXPIRED -> tr("member_expired")
    MemberState.MINUTES_OUT -> tr("member_minutes_out")
}

/** Line filter: shows nothing with fewer than two lines, otherwise
 *  a dropdown with "all numbers" and one entry per line. */
@Composable
fun LineFilter(
    lines: List<GroupMember>,
    selected: String?,
    onSelect: (String?) -> Unit,
    modifier: Modifier = Modifier,
) {
    // With zero or one line there is nothing to filter between, so nothing is drawn.
    if (lines.size < 2) return
    val open = remember { mutableStateOf(false) }
    // A selected number that matches no line leaves sel null, and the badge then reads "all
    // numbers" even though selected is not null.
    val sel = lines.firstOrNull { it.e164 == selected }
    // The note is preferred over the display name as the short badge text.
    val short = if (sel != null) sel.note ?: sel.display else null
    Box(modifier) {
        Row(
            Modifier.height(38.dp).liteCard(19.dp)
                .clickable { open.value = true }
                .padding(start = 16.dp, end = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            val badge = short ?: tr("filter_all_numbers")
            Text(
                badge,
                Modifier.widthIn(max = 150.dp),
                color = Lite.blue,
                fontSize = 14.sp,
                fontWeight = FontWeight.Bold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
            )
            Icon(
                Icons.Filled.KeyboardArrowDown,
                null,
                Modifier.size(18.dp),
                tint = Lite.blue,
            )
        }
        // Whether the menu is expanded depends only on open; tapping outside sets it false again.
        DropdownMenu(
            open.value,
            { open.value = false },
            shape = RoundedCornerShape(14.dp),
            containerColor = Color.White,
            tonalElevation = 0.dp,
            shadowElevation = 12.dp,
        ) {
            // The first entry stands for no filter: it reports null and is checked while selected
            // is null.
            FilterItem(
                tr("filter_all_numbers"),
                null,
                selected == null,
            ) {
                onSelect(null)
                open.value = false
            }
            for (m in lines) {
                FilterItem(
                    m.display,
                    m.note,
                    selected == m.e164,
                ) {
                    // Each line reports its e164 and closes the menu; the caller owns the
                    // selection and passes it back as selected.
                    onSelect(m.e164)
                    open.value = false
                }
            }
        }
    }
}

/**
 * The picked entry gets a semibold title and a trailing check mark; sub is drawn under the title
 * only when it is present.
 */
@Composable
private fun FilterItem(
    title: String,
    sub: String?,
    picked: Boolean,
    onClick: () -> Unit,
) {
    DropdownMenuItem(
        text = {
            Column {
                Text(
                    title,
                    color = Lite.ink,
                    fontSize = 15.sp,
                    fontWeight = if (picked) FontWeight.SemiBold else FontWeight.Normal,
                )
                if (sub != null) {
                    Text(
                        sub,
                        color = Lite.muted,
                        fontSize = 12.sp
            )
                }
            }
        },
        onClick = onClick,
        trailingIcon = {
            if (picked) Icon(
                Icons.Filled.Check,
                null,
                tint = Lite.blue
            )
        },
    )
}

/** Short label for the line [e164]: its note or display name, or the
 *  formatted number when it isn't in [lines]. Null with fewer than
 *  two lines or no number. */
fun lineShort(lines: List<GroupMember>, e164: String?): String? =
    if (lines.size < 2 || e164 == null) null
    else lines.firstOrNull { it.e164 == e164 }?.let { it.note ?: it.display } ?: prettyNumber(e164)

/** Note of the line whose last ten digits match [e164], or null when
 *  there is no such line or its note is blank. */
fun lineNote(lines: List<GroupMember>, e164: String?): String? {
    val them = tenDigits(e164)
    // An empty key ends the lookup before any line is compared.
    if (them.isEmpty()) return null
    return lines.firstOrNull { tenDigits(it.e164) == them }?.note?.takeIf { it.isNotBlank() }
}

/**
 * One of our lines in blue: an arrow (forward when [end], back
 * otherwise), the formatted number and, if there is one, its note.
 */
@Composable
fun OurLineRow(
    e164: String,
    note: String?,
    end: Boolean = true,
    modifier: Modifier = Modifier,
    horizontal: Alignment.Horizontal = Alignment.End,
) {
    // The alignment given as horizontal goes to spacedBy, so the default End pushes the arrow,
    // number and note to the right of the full-width row.
    Row(
        modifier
            .fillMaxWidth(),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.spacedBy(6.dp, horizontal),
    ) {
        // The auto-mirrored arrows flip in right-to-left layouts, so forward keeps pointing with
        // the reading direction.
        val mark = if (end) Icons.AutoMirrored.Filled.ArrowForward else Icons.AutoMirrored.Filled.ArrowBack
        Icon(
            mark,
            null,
            Modifier.size(14.dp),
            tint = Lite.blue
        )
        // softWrap false keeps the number whole on one line; only the note after it gives way.
        Text(
            prettyNumber(e164),
            color = Lite.blue,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
            softWrap = false,
            maxLines = 1,
        )
        // A blank note is skipped like a null one. The weight with fill false lets the note shrink
        // and ellipsize within the leftover width without stretching the row.
        if (!note.isNullOrBlank()) {
            Text(
                "· $note",
                Modifier.weight(1f, fill = false),
                color = Lite.blue.copy(alpha = 0.75f),
                fontSize = 13.sp,
                maxLines = 1,
                softWrap = false,
                overflow = TextOverflow.Ellipsis,
            )
        }
    }
}

/** [OurLineRow] under a hairline, padded for use as a footer. */
@Composable
fun OurLineFooter(e164: String, note: String?, end: Boolean = true) {
    Column(
        Modifier.padding(horizontal = 14.dp)
    ) {
        Hairline()
        // The padding on the row sets the gap below the hairline and the bottom margin of the
        // footer.
        OurLineRow(e164, note, end, Modifier.padding(top = 8.dp, bottom = 10.dp))
    }
}

/** Non-blank name of the contact whose number key equals [dk].
 *  Keys shorter than 7 digits never match. */
private fun findContactName(dk: String, contacts: List<Contact>?): String? =
    if (dk.length < 7) null
    else contacts?.firstOrNull { numberKey(it.number) == dk }?.name?.takeIf { it.isNotBlank() }
