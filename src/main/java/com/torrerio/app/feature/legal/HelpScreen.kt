/*
 * Builds a help screen with a back-enabled top bar over a scrollable body. The body holds one card
 * of expandable question rows and a second card of two support links. HelpScreen turns each number
 * in FAQ_KEYS into a question key and an answer key and hands them to FaqRow, which resolves the
 * text through tr. The support callbacks pass straight through to SupportRow click handlers. The
 * only state is each row's saved open flag and the scroll position.
 */
package com.torrerio.app.feature.legal

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material.icons.filled.KeyboardArrowUp
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torrerio.app.ui.components.Lite
import com.torrerio.app.ui.components.Hairline
import com.torrerio.app.ui.components.LiteTopBar
import com.torrerio.app.ui.components.liteCard
import com.torrerio.app.ui.components.pageBg
import com.torrerio.app.ui.tr

private val FAQ_KEYS = listOf(1, 2, 3) // help_q1..3 + help_a1..3

/** "FAQ" — Lite hub chrome, expandable-answer rows in one grouped card. */
@Composable
fun HelpScreen(onBack: () -> Unit, onContactSupport: () -> Unit, onLeaveMessage: () -> Unit) {
    Column(modifier = Modifier.fillMaxSize().pageBg()) {
        LiteTopBar(onBack, tr("help_title"))
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).padding(horizontal = 16.dp).padding(top = 8.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(text = tr("help_faq"), color = Lite.label, fontSize = 13.sp, modifier = Modifier.padding(start = 16.dp))
            Column(modifier = Modifier.fillMaxWidth().liteCard(18.dp)) {
                // The number becomes both keys, so 2 gives "help_q2" and "help_a2". isLast
                // compares the index with lastIndex: for keys 1, 2, 3 only index 2 is true, so
                // rows 1 and 2 draw a divider and row 3 does not.
                FAQ_KEYS.forEachIndexed { index, q -> FaqRow(q = "help_q$q", a = "help_a$q", isLast = index == FAQ_KEYS.lastIndex) }
            }
            // Support: a ticket form, or a message answered by email.
            Column(modifier = Modifier.fillMaxWidth().padding(top = 12.dp).liteCard(18.dp)) {
                SupportRow(tr("help_contact_support"), null, onContactSupport)
                // The divider is indented 16dp to line up with the rows' start padding instead of
                // spanning the whole card.
                Hairline(Modifier.padding(start = 16.dp))
                // Only this row gets a subtitle; the row above passes null, so it shows its title
                // alone.
                SupportRow(tr("help_leave_message"), tr("help_reply_email"), onLeaveMessage)
            }
        }
    }
}

/** A support link row: title, optional subtitle and a chevron. */
@Composable
private fun SupportRow(title: String, sub: String?, onClick: () -> Unit) {
    // clickable comes before padding, so the touch and ripple area spans the full row width.
    // heightIn gives these rows the same 54dp minimum as the question rows.
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).heightIn(min = 54.dp).padding(start = 16.dp, end = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // weight(1f) lets the text take all the width left over, which pins the chevron to the end
        // edge.
        Column(Modifier.weight(1f).padding(vertical = 10.dp)) {
            Text(text = title, color = Lite.ink, fontSize = 16.sp)
            if (sub != null) Text(text = sub, color = Lite.muted, fontSize = 13.sp)
        }
        Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = Lite.chevron, modifier = Modifier.size(22.dp))
    }
}

/** Tap-to-expand question row; draws a divider below itself unless it is the last row. */
@Composable
private fun FaqRow(q: String, a: String, isLast: Boolean) {
    // rememberSaveable keyed on q keeps the flag across recomposition and saved-state restore. If
    // a row receives a different q, the flag resets to closed. Each row holds its own flag, so
    // several answers can be open at once.
    var open by rememberSaveable(q) { mutableStateOf(false) }
    // The click sits on the whole column, so tapping the open answer also collapses it.
    Column(modifier = Modifier.fillMaxWidth().clickable { open = !open }.padding(start = 16.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth().heightIn(min = 54.dp).padding(end = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(text = tr(q), color = Lite.ink, fontSize = 16.sp, modifier = Modifier.weight(1f).padding(vertical = 12.dp))
            Icon(
                imageVector = if (open) Icons.Filled.KeyboardArrowUp else Icons.Filled.KeyboardArrowDown,
                contentDescription = null, tint = Lite.chevron, modifier = Modifier.size(22.dp),
            )
        }
        if (open) {
            Text(text = tr(a), color = Lite.label, fontSize = 15.sp, lineHeight = 22.sp, modifier = Modifier.padding(end = 16.dp, bottom = 14.dp))
        }
        // The divider is inside the clickable column, so when the row is open it draws below the
        // answer.
        if (!isLast) Hairline()
    }
}
