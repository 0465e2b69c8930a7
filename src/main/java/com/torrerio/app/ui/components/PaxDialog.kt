package com.torrerio.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties

/**
 * The app's dialog: optional [title] and [message], the caller's [content], then an optional
 * [dismissText] button and the [confirmText] button. [destructive] paints the confirm label red;
 * while [isBusy] the confirm button shows a spinner and neither button nor outside taps act;
 * [enabled] false greys the confirm button out.
 */
@Composable
fun PaxDialog(
    title: String? = null,
    onDismiss: () -> Unit,
    confirmText: String,
    onConfirm: () -> Unit,
    dismissText: String? = null,
    destructive: Boolean = false,
    message: String? = null,
    isBusy: Boolean = false,
    enabled: Boolean = true,
    dismissOnClickOutside: Boolean = true,
    content: @Composable ColumnScope.() -> Unit,
) {
    Dialog(
        onDismissRequest = { if (!isBusy) onDismiss() },
        properties = DialogProperties(
            dismissOnBackPress = !isBusy,
            dismissOnClickOutside = dismissOnClickOutside && !isBusy,
        ),
    ) {
        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(20.dp))
                .background(Color.White)
                .verticalScroll(rememberScrollState())
                .padding(start = 22.dp, top = 22.dp, end = 22.dp, bottom = 12.dp),
        ) {
            if (title != null) {
                Text(title, color = Lite.ink, fontSize = 18.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(10.dp))
            }
            if (message != null) DialogText(message)
            content()
            Row(
                Modifier.fillMaxWidth().padding(top = 14.dp),
                horizontalArrangement = Arrangement.End,
                verticalAlignment = Alignment.CenterVertically,
            ) {
                if (dismissText != null) {
                    DialogButton(dismissText, Lite.label, !isBusy, onDismiss)
                    Spacer(Modifier.width(4.dp))
                }
                if (isBusy) {
                    Box(Modifier.heightIn(min = 44.dp).padding(horizontal = 20.dp), Alignment.Center) {
                        CircularProgressIndicator(Modifier.size(20.dp), color = Lite.blue, strokeWidth = 2.dp)
                    }
                } else {
                    DialogButton(confirmText, if (destructive) Lite.red else Lite.blue, enabled, onConfirm)
                }
            }
        }
    }
}

/** Text button in the dialog's button row. */
@Composable
private fun DialogButton(label: String, color: Color, enabled: Boolean, onClick: () -> Unit) {
    Box(
        Modifier
            .heightIn(min = 44.dp)
            .clip(RoundedCornerShape(12.dp))
            .clickable(enabled = enabled, role = Role.Button, onClick = onClick)
            .alpha(if (enabled) 1f else 0.4f)
            .padding(horizontal = 14.dp),
        contentAlignment = Alignment.Center,
    ) {
        Text(label, color = color, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
    }
}

/** Body text inside a [PaxDialog]; [size] in sp. */
@Composable
fun DialogText(text: String, color: Color = Lite.label, size: Int = 15) {
    Text(text, color = color, fontSize = size.sp, lineHeight = (size + 6).sp)
}

/** Rounded, grouped box holding [ChoiceRow]s / [Choice]s, one under the other. */
@Composable
fun ChoiceList(content: @Composable ColumnScope.() -> Unit) {
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(14.dp))
            .background(Lite.groupBg),
        content = content,
    )
}

/**
 * One selectable row of a [ChoiceList]: the caller's [content], then a round mark filled blue
 * when [selected]. Disabled rows are dimmed and take no taps.
 */
@Composable
fun ChoiceRow(
    selected: Boolean,
    onClick: () -> Unit,
    enabled: Boolean = true,
    content: @Composable RowScope.() -> Unit,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .selectable(selected = selected, enabled = enabled, role = Role.RadioButton, onClick = onClick)
            .alpha(if (enabled) 1f else 0.5f)
            .heightIn(min = 56.dp)
            .padding(horizontal = 14.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        content()
        Spacer(Modifier.width(10.dp))
        Box(
            Modifier
                .size(22.dp)
                .clip(CircleShape)
                .background(if (selected) Lite.blue else Color.White)
                .border(1.5.dp, if (selected) Lite.blue else Lite.chevron, CircleShape),
            contentAlignment = Alignment.Center,
        ) {
            if (selected) Icon(Icons.Filled.Check, null, Modifier.size(15.dp), tint = Color.White)
        }
    }
}

/** A [ChoiceRow] whose [content] takes the free width, with a hairline under it if [showDivider]. */
@Composable
fun Choice(
    selected: Boolean,
    enabled: Boolean = true,
    showDivider: Boolean = false,
    onClick: () -> Unit,
    content: @Composable () -> Unit,
) {
    ChoiceRow(selected, onClick, enabled) {
        Box(Modifier.weight(1f)) { content() }
    }
    if (showDivider) Hairline()
}
