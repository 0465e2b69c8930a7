/*
 * The Settings tab, built from SettingsViewModel flows (primary number, usage, lines, groups,
 * switching) and the app-wide language and time-zone flows. It works out the current-number label,
 * then shows the group's default-number section when a group is current, or a usage row otherwise.
 * Three saved flags control overlays: the line picker, which switches through the model and closes
 * only on success; the default-number dialog; and a sign-out confirmation that tears down calling
 * state, logs out and then runs onSignOut. The other rows hand off to navigation callbacks.
 */
package com.torrerio.app.feature.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Block
import androidx.compose.material.icons.filled.Dialpad
import androidx.compose.material.icons.filled.Help
import androidx.compose.material.icons.filled.Info
import androidx.compose.material.icons.filled.Language
import androidx.compose.material.icons.filled.MusicNote
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.filled.PhoneAndroid
import androidx.compose.material.icons.filled.Public
import androidx.compose.material.icons.filled.RecordVoiceOver
import androidx.compose.material.icons.filled.Schedule
import androidx.compose.material.icons.filled.Share
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.torrerio.app.calling.CallAlerts
import com.torrerio.app.calling.CallService
import com.torrerio.app.calling.Ringtones
import com.torrerio.app.feature.messages.SmsUnread
import com.torrerio.app.ui.components.Lite
import com.torrerio.app.ui.components.LiteGrad
import com.torrerio.app.ui.components.LiteHeader
import com.torrerio.app.ui.components.LinePickerDialog
import com.torrerio.app.ui.components.PaxDialog
import com.torrerio.app.ui.components.PaxToast
import com.torrerio.app.ui.components.gradientOf
import com.torrerio.app.ui.components.liteCard
import com.torrerio.app.ui.components.pageBg
import com.torrerio.app.ui.components.readable
import com.torrerio.app.ui.components.zoneLabel
import com.torrerio.app.ui.tr
import com.torrerio.shared.i18n.AppTimeZone
import com.torrerio.shared.i18n.Strings
import org.koin.compose.viewmodel.koinViewModel

/**
 * The Settings tab: the current number (switched through [LinePickerDialog]), the group's default
 * number and usage, the number screens, general preferences, help and the legal pages, and
 * sign-out.
 */
@Composable
fun SettingsScreen(
    onSignOut: () -> Unit,
    onRingtone: () -> Unit,
    onE911: () -> Unit,
    onPrivacy: () -> Unit,
    onTerms: () -> Unit,
    onLegal: () -> Unit,
    onLanguage: () -> Unit,
    onTimeZone: () -> Unit,
    onUsage: () -> Unit,
    onHelp: () -> Unit,
    onAbout: () -> Unit,
    onShare: () -> Unit,
    onProfile: () -> Unit,
    onNumbers: () -> Unit,
    onVoiceSettings: () -> Unit,
    onIntlCredit: () -> Unit,
    onBlocked: () -> Unit,
    viewModel: SettingsViewModel = koinViewModel(),
) {
    val ctx = LocalContext.current
    val primary by viewModel.primary.collectAsStateWithLifecycle()
    val usage by viewModel.usage.collectAsStateWithLifecycle()
    val lines by viewModel.lines.collectAsStateWithLifecycle()
    val groups by viewModel.groups.collectAsStateWithLifecycle()
    val switching by viewModel.switching.collectAsStateWithLifecycle()
    val lang by Strings.lang.collectAsStateWithLifecycle()
    val followSystem by Strings.followSystem.collectAsStateWithLifecycle()
    val pickedZone by AppTimeZone.picked.collectAsStateWithLifecycle()

    // rememberSaveable keeps these open-dialog flags across configuration changes.
    var showPicker by rememberSaveable { mutableStateOf(false) }
    // showDefault is kept as the MutableState object itself, not delegated, so it can be passed to
    // DefaultGroupSection.
    val showDefault = rememberSaveable { mutableStateOf(false) }
    var askSignOut by rememberSaveable { mutableStateOf(false) }

    // Only the first group and the first line flagged current are used.
    val currentGroup = groups.firstOrNull { it.current }
    val currentLine = lines.firstOrNull { it.current }
    // The group, else the current line, else the primary number; null before anything loads.
    val currentValue = when {
        // When a group is current, the row shows the generic translated group label, not a
        // member's number.
        currentGroup != null -> tr("group_name")
        currentLine != null -> currentLine.display
        else -> primary?.display
    }
    // zoneLabel takes no arguments, so pickedZone and lang are the keys that make it recompute
    // when the zone or the language changes.
    val zone = remember(pickedZone, lang) { zoneLabel() }

    // A switch closes the picker on success; an error keeps it open and shows the reason.
    val switched: (String?) -> Unit = { error -> if (error == null) showPicker = false else PaxToast.show(ctx, error) }
    if (showPicker) {
        // Both a single line and a whole group can be picked here, and both report through the
        // same switched callback.
        LinePickerDialog(
            lines = lines,
            busy = switching,
            onPick = { viewModel.switchTo(it, switched) },
            onDismiss = { showPicker = false },
            groups = groups,
            onPickGroup = { viewModel.switchToGroup(it, switched) },
        )
    }
    // This screen's viewModel is passed in, so the dialog works on the same groups and switching
    // state instead of fetching its own.
    if (showDefault.value) DefaultNumberDialog({ showDefault.value = false }, viewModel)
    // Confirming clears the flag, then stops the calling service, clears call alerts and the
    // unread count, calls viewModel.logout() and only then calls onSignOut. Dismissing only closes
    // the dialog.
    if (askSignOut) {
        PaxDialog(
            title = tr("signout_title"),
            onDismiss = { askSignOut = false },
            confirmText = tr("sign_out"),
            onConfirm = {
                askSignOut = false
                // This phone stops ringing: the calling service, alerts and unread count go with
                // the session.
                CallService.stop(ctx)
                CallAlerts.clear(ctx)
                SmsUnread.clear()
                viewModel.logout()
                onSignOut()
            },
            dismissText = tr("lite_cancel"),
            destructive = true,
            message = tr("signout_text"),
        ) { }
    }

    // Only the inner column scrolls; LiteHeader stays fixed above it.
    Column(Modifier.fillMaxSize().pageBg()) {
        LiteHeader(tr("nav_settings"))
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).readable()
                .padding(horizontal = 16.dp).padding(bottom = 24.dp),
        ) {
            SectionTitle(tr("settings_sec_numbers"))
            Card {
                ValueRow(tr("lite_current_number"), currentValue, false, Icons.Filled.PhoneAndroid, LiteGrad.Blue, null) {
                    // Nothing to choose from until the lines have loaded.
                    if (lines.isNotEmpty() || groups.isNotEmpty()) showPicker = true
                }
                // With a current group, the default-member section replaces the usage row. The
                // member passed is the first one marked isDefault, or null if none is.
                if (currentGroup != null) {
                    DefaultGroupSection(currentGroup.members.firstOrNull { it.isDefault }, onUsage, showDefault).Content(this)
                } else {
                    // usage is null until it loads, and then the row has no value. Otherwise {m}
                    // and {t} take minutesUsed and textsUsed, e.g. 12 and 30.
                    val used = usage?.let { tr("usage_row").replace("{m}", "${it.minutesUsed}").replace("{t}", "${it.textsUsed}") }
                    ValueRow(tr("lite_usage_title"), used, true, Icons.Filled.BarChart, LiteGrad.Green, null, onUsage)
                }
            }
            Card {
                val count = lines.size
                // Zero lines show no count. One line uses the singular key and any other count the
                // plural key, e.g. 3 gives settings_number_count_other with {n} replaced by 3.
                val countText = if (count == 0) null
                    else tr(if (count == 1) "settings_number_count_one" else "settings_number_count_other").replace("{n}", "$count")
                ValueRow(tr("settings_my_numbers"), countText, false, Icons.Filled.Dialpad, LiteGrad.Blue, null, onNumbers)
                ValueRow(tr("voice_title"), null, false, Icons.Filled.RecordVoiceOver, LiteGrad.Purple, null, onVoiceSettings)
                ValueRow(tr("settings_intl_calling"), null, false, Icons.Filled.Public, LiteGrad.Green, tr("settings_intl_calling_sub"), onIntlCredit)
                ValueRow(tr("settings_blocked_numbers"), null, true, Icons.Filled.Block, LiteGrad.Red, null, onBlocked)
            }

            SectionTitle(tr("settings_sec_general"))
            Card {
                ValueRow(tr("account"), null, false, Icons.Filled.Person, LiteGrad.Account, null, onProfile)
                ValueRow(tr("settings_ringtone"), Ringtones.label(ctx), false, Icons.Filled.MusicNote, LiteGrad.Red, null, onRingtone)
                // This follows LanguageScreen's rule: the system label while the phone's language
                // is followed, otherwise the chosen language's label.
                ValueRow(tr("lang_title"), if (followSystem) tr("lang_system") else lang.label, false, Icons.Filled.Language, LiteGrad.Blue, null, onLanguage)
                ValueRow(tr("tz_title"), zone, true, Icons.Filled.Schedule, LiteGrad.Purple, null, onTimeZone)
            }

            SectionTitle(tr("lite_help_legal"))
            Card {
                ValueRow(tr("settings_help_center"), null, false, Icons.Filled.Help, LiteGrad.Green, null, onHelp)
                ValueRow(tr("settings_refer_friends"), null, false, Icons.Filled.Share, LiteGrad.Purple, tr("settings_refer_friends_sub"), onShare)
                // About uses its own two-colour gradient built with gradientOf instead of a
                // LiteGrad preset.
                ValueRow(tr("settings_about_torrerio"), null, true, Icons.Filled.Info, gradientOf(Color(0xFF94A3B8), Color(0xFF64748B)), null, onAbout)
            }

            SectionTitle(tr("settings_sec_legal"))
            // LegalSection draws its rows into this card's ColumnScope through Content(this).
            Card { LegalSection(onE911, onPrivacy, onTerms, onLegal).Content(this) }

            Card {
                // Sign-out is a centred red text, not a ValueRow, with a 52dp minimum height. A
                // tap only opens the confirmation dialog.
                Text(
                    tr("sign_out"),
                    Modifier.fillMaxWidth().clickable(role = Role.Button) { askSignOut = true }
                        .heightIn(min = 52.dp).padding(vertical = 15.dp),
                    color = Lite.red,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                    textAlign = TextAlign.Center,
                )
            }
        }
    }
}

/**
 * A small muted heading; its 20dp top padding is what separates the sections.
 */
@Composable
private fun SectionTitle(text: String) {
    Text(text, Modifier.padding(start = 4.dp, top = 20.dp, bottom = 8.dp), color = Lite.muted, fontSize = 13.sp)
}

/** A white grouped card; cards follow each other with a small gap. */
@Composable
private fun Card(content: @Composable ColumnScope.() -> Unit) {
    // The 10dp top padding comes before liteCard, so it opens a gap above the card without making
    // the card itself larger.
    Column(Modifier.fillMaxWidth().padding(top = 10.dp).liteCard(18.dp), horizontalAlignment = Alignment.Start, content = content)
}
