package com.torrerio.app.update

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Close
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.clipToBounds
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.ui.window.Dialog
import androidx.compose.ui.window.DialogProperties
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.torrerio.app.ui.components.Lite
import com.torrerio.app.ui.tr
import com.torrerio.shared.i18n.Lang
import com.torrerio.shared.i18n.Strings

/** Update dialog: shows the current offer and follows [AppUpdater.phase]. */
@Composable
fun UpdatePrompt() {
    val offer by AppUpdater.offer.collectAsStateWithLifecycle()
    val phase by AppUpdater.phase.collectAsStateWithLifecycle()
    val lang by Strings.lang.collectAsStateWithLifecycle()
    // When there is no offer, nothing is composed, so clearing the offer removes the dialog.
    val o = offer ?: return
    val ctx = LocalContext.current
    // Downloading is matched with `is` because it carries progress data, while Installing is
    // compared with `==`. While either is active, the dialog cannot be closed.
    val busy = phase is AppUpdater.Phase.Downloading || phase == AppUpdater.Phase.Installing
    // A required offer is never closable, so back press, onDismissRequest and the close button all
    // stay inert for it.
    val closable = !o.required && !busy
    // Non-Chinese UI prefers the English notes when present
    val notes = (if (lang != Lang.ZH && lang != Lang.ZH_TW && o.notesEn.isNotBlank()) o.notesEn else o.notes)
        .lines()
        .map { it.trim() }
        .filter { it.isNotEmpty() }

    // Taps outside never dismiss. Back press dismisses only when closable, and onDismissRequest
    // checks closable again before calling later().
    Dialog(
        onDismissRequest = { if (closable) AppUpdater.later() },
        properties = DialogProperties(
            dismissOnBackPress = closable,
            dismissOnClickOutside = false,
            usePlatformDefaultWidth = false,
        ),
    ) {
        Column(horizontalAlignment = Alignment.CenterHorizontally) {
            Column(
                Modifier
                    .width(304.dp)
                    .clip(RoundedCornerShape(20.dp))
                    .background(Color.White)
            ) {
                // NotInstalled and the busy phases get their own titles. Idle, NeedsPermission and
                // Failed all use the "found" title.
                val title = when (phase) {
                    AppUpdater.Phase.NotInstalled -> tr("update_almost")
                    is AppUpdater.Phase.Downloading, AppUpdater.Phase.Installing -> tr("update_updating")
                    else -> tr("update_found")
                }
                Header(title, o.versionName)

                Column(Modifier.padding(start = 22.dp, top = 20.dp, end = 22.dp, bottom = 22.dp)) {
                    // The phase is bound to p so that the Downloading branch can read done and
                    // total after the smart cast.
                    when (val p = phase) {
                        AppUpdater.Phase.Idle -> {
                            Notes(notes)
                            if (o.required) {
                                Small(tr("update_required"), Lite.Red, 10)
                            }
                            // A size of zero or less is treated as unknown and the line is hidden.
                            if (o.size > 0L) {
                                Small(tr("update_size").replace("{s}", mb(o.size)), Lite.Muted, 12)
                            }
                            Spacer(Modifier.height(16.dp))
                            PromptButton(tr("update_now")) { AppUpdater.update(ctx) }
                        }

                        AppUpdater.Phase.NeedsPermission -> {
                            Text(
                                tr("update_allow_title"),
                                color = Lite.Ink,
                                fontSize = 15.sp,
                                fontWeight = FontWeight.Bold,
                            )
                            Small(tr("update_allow_text"), Lite.Label, 8, 14)
                            // Mock of the system "install unknown apps" switch, shown turned on
                            Row(
                                Modifier
                                    .padding(top = 14.dp)
                                    .fillMaxWidth()
                                    .clip(RoundedCornerShape(14.dp))
                                    .background(Lite.GroupBg)
                                    .padding(horizontal = 16.dp, vertical = 13.dp),
                                verticalAlignment = Alignment.CenterVertically,
                            ) {
                                Column(Modifier.weight(1f)) {
                                    Text(
                                        tr("update_allow_switch"),
                                        color = Lite.Ink,
                                        fontSize = 15.sp,
                                        fontWeight = FontWeight.SemiBold,
                                    )
                                    // This fixed label only mimics the app entry shown under the
                                    // system switch.
                                    Text("DemoApp", color = Lite.Muted, fontSize = 13.sp)
                                }
                                // The drawn switch is always on, with the knob pinned to the end,
                                // to show the state the user should set.
                                Box(
                                    Modifier
                                        .width(46.dp)
                                        .height(28.dp)
                                        .clip(RoundedCornerShape(14.dp))
                                        .background(Lite.Blue)
                                        .padding(3.dp)
                                ) {
                                    Box(
                                        Modifier
                                            .align(Alignment.CenterEnd)
                                            .size(22.dp)
                                            .clip(CircleShape)
                                            .background(Color.White)
                                    )
                                }
                            }
                            Small(tr("update_allow_back"), Lite.Muted, 12)
                            Spacer(Modifier.height(16.dp))
                            // After the user returns from the permission screen, the same update
                            // entry point is called again.
                            PromptButton(tr("update_allow_go")) { AppUpdater.update(ctx) }
                        }

                        is AppUpdater.Phase.Downloading -> {
                            Notes(notes)
                            Spacer(Modifier.height(16.dp))
                            // An unknown or zero total shows 0 instead of dividing by zero, and
                            // the clamp keeps done > total from overfilling. For example, 5 MB of
                            // 20 MB gives 0.25, so the label shows "25".
                            val fraction = if (p.total > 0L) {
                                (p.done.toFloat() / p.total).coerceIn(0f, 1f)
                            } else {
                                0f
                            }
                            ProgressPill(
                                tr("update_progress").replace("{p}", (100 * fraction).toInt().toString()),
                                fraction,
                            )
                            Row(
                                Modifier
                                    .padding(top = 10.dp)
                                    .fillMaxWidth(),
                                horizontalArrangement = Arrangement.SpaceBetween,
                            ) {
                                Text(
                                    tr("update_bytes")
                                        .replace("{a}", mb(p.done))
                                        .replace("{b}", mb(p.total)),
                                    color = Lite.Muted,
                                    fontSize = 13.sp,
                                )
                                // This note sits opposite the byte count because of SpaceBetween,
                                // keeping the two at the row's edges.
                                Text(tr("update_auto_install"), color = Lite.Muted, fontSize = 13.sp)
                            }
                        }

                        AppUpdater.Phase.Installing -> {
                            Column(
                                Modifier.fillMaxWidth(),
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                CircularProgressIndicator(
                                    modifier = Modifier.size(44.dp),
                                    color = Lite.Blue,
                                    strokeWidth = 5.dp,
                                    trackColor = Lite.BlueSoft,
                                )
                                Text(
                                    tr("update_installing"),
                                    Modifier.padding(top = 14.dp),
                                    color = Lite.Ink,
                                    fontSize = 17.sp,
                                    fontWeight = FontWeight.Bold,
                                )
                                Small(tr("update_installing_text"), Lite.Label, 8, 14, true)
                                Text(
                                    tr("update_protect_hint"),
                                    Modifier
                                        .padding(top = 14.dp)
                                        .fillMaxWidth()
                                        .clip(RoundedCornerShape(12.dp))
                                        .background(Lite.BlueSoft)
                                        .padding(horizontal = 14.dp, vertical = 12.dp),
                                    color = Color(0xFF1E3A8A),
                                    fontSize = 13.sp,
                                    lineHeight = 20.sp,
                                )
                            }
                        }

                        AppUpdater.Phase.NotInstalled, AppUpdater.Phase.Failed -> {
                            Column(
                                Modifier.fillMaxWidth(),
                                horizontalAlignment = Alignment.CenterHorizontally,
                            ) {
                                // NotInstalled and Failed share this layout, and this flag picks
                                // the title, text and button wording. Anything other than
                                // NotInstalled here is Failed.
                                val notInstalled = phase == AppUpdater.Phase.NotInstalled
                                Box(
                                    Modifier
                                        .size(44.dp)
                                        .clip(CircleShape)
                                        .background(Color(0xFFFEF3C7)),
                                    contentAlignment = Alignment.Center,
                                ) {
                                    Text(
                                        "!",
                                        color = Color(0xFFB45309),
                                        fontSize = 20.sp,
                                        fontWeight = FontWeight.Bold,
                                    )
                                }
                                Text(
                                    tr(if (notInstalled) "update_not_installed" else "update_download_failed"),
                                    Modifier.padding(top = 12.dp),
                                    color = Lite.Ink,
                                    fontSize = 17.sp,
                                    fontWeight = FontWeight.Bold,
                                )
                                Small(
                                    tr(if (notInstalled) "update_not_installed_text" else "update_download_failed_text"),
                                    Lite.Label,
                                    8,
                                    14,
                                    true,
                                )
                                Spacer(Modifier.height(18.dp))
                                // A retry from either failure phase goes through the same update
                                // entry point as the first attempt.
                                PromptButton(tr(if (notInstalled) "update_reinstall" else "update_redownload")) {
                                    AppUpdater.update(ctx)
                                }
                                // A required offer gets no "later" link, so the only way out of a
                                // failure is to retry.
                                if (!o.required) {
                                    Text(
                                        tr("update_later"),
                                        Modifier
                                            .padding(top = 4.dp)
                                            .clip(RoundedCornerShape(8.dp))
                                            .clickable(role = Role.Button) { AppUpdater.later() }
                                            .padding(horizontal = 16.dp, vertical = 10.dp),
                                        color = Lite.Muted,
                                        fontSize = 15.sp,
                                    )
                                }
                            }
                        }
                    }
                }
            }

            // The close button appears only for Idle and NeedsPermission. The failure phases offer
            // a "later" link inside the card instead, and busy phases offer neither.
            if (closable && (phase == AppUpdater.Phase.Idle || phase == AppUpdater.Phase.NeedsPermission)) {
                Spacer(Modifier.height(22.dp))
                Box(
                    Modifier
                        .size(38.dp)
                        .clip(CircleShape)
                        .border(1.5.dp, Color.White.copy(alpha = 0.85f), CircleShape)
                        .clickable(role = Role.Button) { AppUpdater.later() },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.Filled.Close,
                        tr("update_close"),
                        Modifier.size(20.dp),
                        tint = Color.White,
                    )
                }
            }
        }
    }
}

@Composable
private fun Notes(notes: List<String>) {
    // With no notes, the "what's new" heading is skipped as well.
    if (notes.isEmpty()) return
    Text(
        tr("update_whats_new"),
        color = Lite.Ink,
        fontSize = 15.sp,
        fontWeight = FontWeight.Bold,
    )
    Column(
        Modifier.padding(top = 8.dp),
        verticalArrangement = Arrangement.spacedBy(4.dp),
    ) {
        notes.forEachIndexed { index, line ->
            // Lines without their own numbering get "n. " prepended
            val text = if (!Regex("^\\d+[.\u3001)]\\s*").containsMatchIn(line)) "${index + 1}. $line" else line
            Text(text, color = Lite.Label, fontSize = 15.sp, lineHeight = 22.sp)
        }
    }
}

@Composable
private fun ProgressPill(label: String, fraction: Float) {
    BoxWithConstraints(
        Modifier
            .fillMaxWidth()
            .height(46.dp)
            .clip(RoundedCornerShape(23.dp))
            .background(Lite.BlueSoft)
    ) {
        // The outer width is captured here because inside the narrower fill box the constraints no
        // longer report the full pill width.
        val full = maxWidth
        Text(
            label,
            Modifier.align(Alignment.Center),
            color = Lite.Blue,
            fontSize = 15.sp,
            fontWeight = FontWeight.Bold,
        )
        // Filled part: clipped to the progress width, with a full-width white label laid over it
        Box(
            Modifier
                .fillMaxHeight()
                .width(full * fraction)
                .clipToBounds()
                .background(ButtonBrush)
        ) {
            // The unbounded wrap lets this box take the full pill width even though its parent is
            // only full * fraction wide. Because it is centred the same way, the white label sits
            // exactly over the blue one and is cut at the fill edge by clipToBounds.
            Box(
                Modifier
                    .wrapContentWidth(Alignment.Start, unbounded = true)
                    .width(full)
                    .fillMaxHeight(),
                contentAlignment = Alignment.Center,
            ) {
                Text(label, color = Color.White, fontSize = 15.sp, fontWeight = FontWeight.Bold)
            }
        }
    }
}

/**
 * This divides by 1048576 (2^20) and keeps one decimal, so 15728640 bytes becomes "15.0".
 * String.format uses the default locale, so the decimal separator may be a comma.
 */
private fun mb(bytes: Long): String = String.format("%.1f", bytes / 1048576.0)
