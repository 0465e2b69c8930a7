/*
 * Shows a dialog for choosing one line group or one line, plus the row layouts, state label and
 * color helpers, and a signed-out notice. LinePickerDialog keeps a single selection in remembered
 * state. Row clicks replace that selection, and on confirm its runtime type decides whether
 * onPickGroup or onPick runs. The selection is re-derived whenever the lines or groups lists
 * change. SignedOutDialog maps a session code to a translation key and reports both dismiss and
 * confirm through onOk.
 */
package com.torrerio.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torrerio.app.ui.tr
import com.torrerio.shared.model.Line
import com.torrerio.shared.model.LineGroup
import com.torrerio.shared.model.LineState

private val Amber = Color(0xFFB45309)

@Composable
fun LinePickerDialog(
    lines: List<Line>,
    busy: Boolean,
    onPick: (Line) -> Unit,
    onDismiss: () -> Unit,
    groups: List<LineGroup> = emptyList(),
    onPickGroup: (LineGroup) -> Unit = {},
) {
    // With nothing to list, the dialog is not drawn at all. This also ensures that lines.first()
    // below can only be reached when lines is non-empty, because any group is taken earlier by
    // groups.firstOrNull().
    if (lines.isEmpty() && groups.isEmpty()) return

    // Holds either the chosen LineGroup or the chosen Line.
    var chosen by remember(lines, groups) {
        // The initial pick uses a fixed priority: the current group, then the current line, then
        // the first group not used elsewhere, then the first active line not used elsewhere, then
        // any group, any active line, and finally the first line. For example, with no groups and
        // lines [A suspended, B active], B is chosen.
        mutableStateOf<Any>(
            groups.firstOrNull { it.current }
                ?: lines.firstOrNull { it.current }
                ?: groups.firstOrNull { !it.elsewhere }
                ?: lines.firstOrNull { !it.elsewhere && it.state == LineState.ACTIVE }
                ?: groups.firstOrNull()
                ?: lines.firstOrNull { it.state == LineState.ACTIVE }
                ?: lines.first(),
        )
    }

    // The selection is only ever set to a group or a line, so exactly one of these two casts is
    // non-null.
    val activeGroup = chosen as? LineGroup
    val current = chosen as? Line

    PaxDialog(
        title = tr("line_pick_title"),
        onDismiss = onDismiss,
        confirmText = tr(if (activeGroup != null) "group_use" else "line_use"),
        onConfirm = {
            when {
                // Groups are confirmed without any state check.
                activeGroup != null -> onPickGroup(activeGroup)
                current != null -> {
                    // Only active lines, or the one already in use, can be picked.
                    val pick = current.takeIf { it.state == LineState.ACTIVE || it.current }
                    // For example, an EXPIRED line that is not current closes the dialog instead
                    // of being reported.
                    if (pick != null) onPick(pick) else onDismiss()
                }
                else -> onDismiss()
            }
        },
        tr("lite_cancel"),
        isBusy = busy,
    ) {
        DialogText(tr("line_pick_sub"), color = Lite.muted, size = 13)
        Spacer(Modifier.height(14.dp))
        ChoiceList {
            // Groups come before lines. A group row draws a divider unless it is the last group
            // and no lines follow. Rows stop responding to clicks while busy.
            groups.forEachIndexed { index, group ->
                Choice(
                    selected = chosen === group,
                    enabled = !busy,
                    showDivider = index < groups.lastIndex || lines.isNotEmpty(),
                    onClick = { chosen = group },
                ) {
                    GroupRow(group)
                }
            }
            // Selection is compared by identity, so an equal but distinct Line object would not
            // show as selected.
            lines.forEachIndexed { index, line ->
                Choice(
                    selected = chosen === line,
                    enabled = !busy,
                    showDivider = index < lines.lastIndex,
                    onClick = { chosen = line },
                ) {
                    LineRow(line)
                }
            }
        }
        // The warning appears only for an item used elsewhere that is not the current one,
        // whichever kind is selected.
        if (activeGroup != null) {
            if (activeGroup.elsewhere && !activeGroup.current) {
                Spacer(Modifier.height(10.dp))
                DialogText(tr("line_elsewhere"), color = Amber, size = 13)
            }
        } else if (current != null && current.elsewhere && !current.current) {
            Spacer(Modifier.height(10.dp))
            DialogText(tr("line_elsewhere"), color = Amber, size = 13)
        }
    }
}

/** Group row: name with optional note, "current" badge and member count. */
@Composable
private fun GroupRow(group: LineGroup) {
    Column(Modifier.fillMaxWidth()) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The fixed group label is joined to the optional note with " · ". Weight without fill
            // lets the text shrink so that the current tag stays visible.
            Text(
                listOfNotNull(tr("group_name"), group.note).joinToString(" · "),
                modifier = Modifier.weight(1f, fill = false),
                color = Lite.ink,
                fontSize = 16.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
            )
            if (group.current) {
                Spacer(Modifier.width(8.dp))
                CurrentTag()
            }
        }
        // The translated text must contain the {n} placeholder for the member count to appear.
        Text(
            tr("group_count").replace("{n}", group.members.size.toString()),
            modifier = Modifier.padding(top = 2.dp),
            color = Lite.muted,
            fontSize = 13.sp,
        )
    }
}

@Composable
private fun CurrentTag() {
    Text(
        tr("line_current"),
        modifier = Modifier.clip(RoundedCornerShape(6.dp)).background(Lite.blueSoft)
            .padding(horizontal = 6.dp, vertical = 2.dp),
        color = Lite.blue,
        fontSize = 11.sp,
        fontWeight = FontWeight.SemiBold,
        maxLines = 1,
    )
}

/** Line row: display name, "current" badge, optional note and state label. */
@Composable
private fun LineRow(line: Line, modifier: Modifier = Modifier) {
    Row(modifier.fillMaxWidth(), verticalAlignment = Alignment.CenterVertically) {
        // This column takes the remaining width, so the state label on the right keeps its natural
        // size.
        Column(Modifier.weight(1f)) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    line.display,
                    color = Lite.ink,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    softWrap = false,
                    maxLines = 1,
                )
                if (line.current) {
                    Spacer(Modifier.width(8.dp))
                    CurrentTag()
                }
            }
            if (line.note != null) {
                Text(line.note, color = Lite.muted, fontSize = 13.sp, maxLines = 1)
            }
        }
        Spacer(Modifier.width(8.dp))
        Text(
            lineStateLabel(line),
            color = lineStateColor(line.state),
            fontSize = 13.sp,
            fontWeight = FontWeight.Medium,
            maxLines = 1,
        )
    }
}

@Composable
fun lineStateLabel(l: Line): String = when (l.state) {
    LineState.ACTIVE -> tr("line_state_active")
    LineState.STORED -> tr("line_state_stored")
    LineState.EXPIRED -> tr("line_state_expired")
    LineState.SUSPENDED -> tr("line_state_suspended")
}

/**
 * STORED and EXPIRED share the muted color and differ only in their label text.
 */
fun lineStateColor(s: LineState): Color = when (s) {
    LineState.ACTIVE -> Lite.greenInk
    LineState.STORED -> Lite.muted
    LineState.EXPIRED -> Lite.muted
    LineState.SUSPENDED -> Lite.red
}

/** Shown when the session has been signed out; [code] selects the message. */
@Composable
fun SignedOutDialog(code: String, onOk: () -> Unit) {
    // Nine codes serve as their own translation keys. The three group expiry, release and
    // suspension codes share one message, and any other code falls back to the generic key.
    val message = when (code) {
        "session_line_login_changed",
        "session_released",
        "session_group_replaced",
        "session_replaced",
        "session_password_changed",
        "session_owner_changed",
        "session_group_login_changed",
        "session_grouped",
        "session_suspended" -> code
        "session_group_expired",
        "session_group_released",
        "session_group_suspended" -> "session_group_off"
        else -> "session_other"
    }
    // Dismissing the dialog and pressing OK both call onOk.
    PaxDialog(
        title = tr("signed_out_title"),
        onDismiss = onOk,
        confirmText = tr("signed_out_ok"),
        onConfirm = onOk,
    ) { DialogText(tr(message)) }
}
