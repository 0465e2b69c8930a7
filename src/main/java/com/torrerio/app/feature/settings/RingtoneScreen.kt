/*
 * Renders the ringtone settings page: a warning banner when Do Not Disturb is on or the ringer is
 * not in normal mode, a card of built-in presets, and a card for following the phone's ringtone or
 * picking one through the system ringtone picker. The selected id is held in a MutableState seeded
 * from Ringtones.choice, and each pick made here is written back with Ringtones.choose before the
 * state is updated. Previews share one Ringtone slot and one token state naming what is playing,
 * and every write to the slot in this file goes through previewRingtone or stopRingtone. Going
 * back and opening the picker both stop playback first, and the dispose effect is handed the same
 * slot and token.
 */
package com.torrerio.app.feature.settings

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.media.AudioAttributes
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.net.Uri
import android.os.Build
import android.provider.Settings
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.outlined.LibraryMusic
import androidx.compose.material.icons.outlined.Notifications
import androidx.compose.material.icons.outlined.PhoneAndroid
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torrerio.app.calling.Ringtones
import com.torrerio.app.ui.components.Hairline
import com.torrerio.app.ui.components.Lite
import com.torrerio.app.ui.components.LiteTopBar
import com.torrerio.app.ui.components.liteCard
import com.torrerio.app.ui.components.pageBg
import com.torrerio.app.ui.components.readable
import com.torrerio.app.ui.tr

// 铃声设置。
//
// ① TorreRio 自带；② 跟随手机，或从手机铃声中自选。
@Composable
fun RingtoneScreen(onBack: () -> Unit) {
    val ctx = LocalContext.current
    // Kept as a MutableState object, not only as a delegate, so the preset rows can read and set
    // the same selection that the phone card reads through choice.
    val choiceState = remember { mutableStateOf<String?>(Ringtones.choice(ctx)) }
    var choice by choiceState
    var customUri by remember { mutableStateOf(Ringtones.customUri(ctx)) }
    // Holds the token of the preview that is playing, or null; previewRingtone compares against it
    // to decide between starting a preview and stopping it.
    val previewingState = remember { mutableStateOf<String?>(null) } // 正在试听的曲目
    var previewing by previewingState
    // The single Ringtone being previewed, so starting a new preview can stop the old one before
    // replacing it.
    val player = remember { mutableStateOf<Ringtone?>(null) }

    // Keyed on Unit, so the effect is set up once and its cleanup runs only when the screen leaves
    // composition.
    DisposableEffect(Unit) { RingtoneScreenStopOnDispose(player, previewingState) }

    // 系统铃声选择器
    val picker = rememberLauncherForActivityResult(ActivityResultContracts.StartActivityForResult()) { res ->
        if (res.resultCode != Activity.RESULT_OK) return@rememberLauncherForActivityResult
        // From API 33 the typed getParcelableExtra overload is used; older releases fall back to
        // the untyped call, which is deprecated there.
        val picked: Uri? =
            if (Build.VERSION.SDK_INT >= 33) res.data?.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, Uri::class.java)
            else @Suppress("DEPRECATION") res.data?.getParcelableExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI)
        // A null pick leaves the stored choice and customUri unchanged.
        if (picked != null) {
            // Persisted before the local state changes, so the custom row appears with the URI
            // that was just saved.
            Ringtones.choose(ctx, "custom", picked)
            choice = "custom"
            customUri = picked
        }
    }

    // Interruption filters above INTERRUPTION_FILTER_ALL (priority, none, alarms) count as Do Not
    // Disturb. For example, priority (2) > 1 gives true, while unknown (0) gives false.
    val dndOn = run {
        val nm = ctx.getSystemService(NotificationManager::class.java)
        nm.currentInterruptionFilter > NotificationManager.INTERRUPTION_FILTER_ALL
    }
    // Both flags are read again on each recomposition rather than observed, so the banner reflects
    // the mode as of the last redraw.
    val ringerNormal = ctx.getSystemService(AudioManager::class.java).ringerMode == AudioManager.RINGER_MODE_NORMAL

    Column(modifier = Modifier.fillMaxSize().pageBg()) {
        LiteTopBar({
            // Stops the preview before leaving, so it does not keep playing after the screen is
            // gone.
            stopRingtone(player, { previewing = null })
            onBack()
        }, tr("ring_title"))
        Column(
            modifier = Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .readable()
                .padding(horizontal = 16.dp)
                .padding(bottom = 24.dp),
        ) {
            // DND / 静音提示（只读提示 + 跳系统，App 不强行更改）
            if (dndOn || !ringerNormal) {
                // The banner shows when either DND is on or the ringer is not normal; DND takes
                // priority for both the message and the settings target.
                Row(
                    modifier = Modifier
                        .padding(top = 8.dp)
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(Color(0xFFFEF3C7))
                        .padding(start = 14.dp, top = 6.dp, end = 6.dp, bottom = 6.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Text(
                        text = tr(if (dndOn) "ring_dnd" else "ring_silent"),
                        color = Color(0xFF92400E),
                        fontSize = 15.sp,
                        lineHeight = 20.sp,
                        modifier = Modifier.weight(1f),
                    )
                    Text(
                        text = tr("ring_dnd_go"),
                        color = Lite.blue,
                        fontSize = 15.sp,
                        fontWeight = FontWeight.SemiBold,
                        modifier = Modifier
                            .clip(RoundedCornerShape(8.dp))
                            .clickable {
                                // DND opens the priority zen settings and silent mode opens sound
                                // settings; the app only links out and never changes the mode
                                // itself.
                                val intent = if (dndOn) Intent(Settings.ACTION_ZEN_MODE_PRIORITY_SETTINGS)
                                else Intent(Settings.ACTION_SOUND_SETTINGS)
                                try {
                                    ctx.startActivity(intent)
                                } catch (_: Throwable) {
                                    // If the zen settings activity cannot be started, the general
                                    // sound settings page is opened instead.
                                    ctx.startActivity(Intent(Settings.ACTION_SOUND_SETTINGS))
                                }
                            }
                            .padding(horizontal = 10.dp, vertical = 8.dp),
                    )
                }
            }

            // ① TorreRio 自带
            Section(tr("ring_section_torrerio"))
            Card {
                // RingtoneScreenPresets returns a composable that is invoked here, sharing the
                // preview token, player slot and choice state with this screen.
                RingtoneScreenPresets(ctx, previewingState, player, choiceState)()
            }

            // ② 跟随手机 / 自选铃声
            Section(tr("ring_section_phone"))
            Card {
                // A null title leaves the follow row without a subtitle.
                val phoneName = Ringtones.titleOf(ctx, Ringtones.phoneUri(ctx))
                Choice(
                    Icons.Outlined.PhoneAndroid,
                    tr("ring_follow"),
                    phoneName?.let { tr("ring_follow_desc").replace("{name}", it) },
                    choice == "phone",
                ) {
                    Ringtones.choose(ctx, "phone")
                    choice = "phone"
                }
                // The custom row exists only while "custom" is selected; choosing "phone" or a
                // preset hides it, and it returns once the picker yields a URI.
                if (choice == "custom") {
                    Hairline(Modifier.padding(start = 66.dp))
                    // "{name}" is filled with the ringtone title, or "—" when the title cannot be
                    // resolved. The row is always drawn as selected and its click does nothing.
                    Choice(
                        Icons.Outlined.LibraryMusic,
                        tr("ring_custom").replace("{name}", Ringtones.titleOf(ctx, customUri) ?: "—"),
                        null,
                        true,
                    ) { /* 已是选中态 */ }
                }
                Hairline(Modifier.padding(start = 66.dp))
                Choice(Icons.Outlined.LibraryMusic, tr("ring_pick_phone"), null, false, navigate = true) {
                    // Stops any preview so it does not sound underneath the system picker.
                    stopRingtone(player, { previewing = null })
                    // Ringtone type only, with the silent and default entries hidden, and the
                    // current custom URI (or else the phone's ringtone) pre-selected.
                    val intent = Intent(RingtoneManager.ACTION_RINGTONE_PICKER)
                        .putExtra(RingtoneManager.EXTRA_RINGTONE_TYPE, RingtoneManager.TYPE_RINGTONE)
                        .putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_SILENT, false)
                        .putExtra(RingtoneManager.EXTRA_RINGTONE_SHOW_DEFAULT, false)
                        .putExtra(RingtoneManager.EXTRA_RINGTONE_EXISTING_URI, customUri ?: Ringtones.phoneUri(ctx))
                    picker.launch(intent)
                }
            }

            Text(
                text = tr("ring_note"),
                color = Lite.muted,
                fontSize = 13.sp,
                lineHeight = 20.sp,
                modifier = Modifier.padding(start = 4.dp, top = 14.dp, end = 4.dp),
            )
        }
    }
}

@Composable
private fun Section(text: String) {
    Text(
        text = text,
        color = Lite.muted,
        fontSize = 13.sp,
        modifier = Modifier.padding(start = 4.dp, top = 20.dp, bottom = 8.dp),
    )
}

@Composable
private fun Card(content: @Composable () -> Unit) {
    Column(modifier = Modifier.fillMaxWidth().liteCard(18.dp)) { content() }
}

@Composable
private fun Choice(icon: ImageVector, title: String, sub: String?, selected: Boolean, navigate: Boolean = false, onClick: () -> Unit) {
    // The whole row is the click target; the padding is applied after clickable, so it lies inside
    // the touch area.
    Row(
        modifier = Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            modifier = Modifier.size(40.dp).clip(RoundedCornerShape(20.dp)).background(Lite.iconBtn),
            contentAlignment = Alignment.Center,
        ) {
            Icon(icon, contentDescription = null, tint = Lite.iconInk, modifier = Modifier.size(20.dp))
        }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(text = title, color = Lite.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
            if (sub != null) {
                Spacer(Modifier.height(2.dp))
                Text(text = sub, color = Lite.muted, fontSize = 13.sp)
            }
        }
        // selected and navigate are independent, so a row can show a check mark, a chevron, both
        // or neither.
        if (selected) {
            Icon(Icons.Filled.Check, contentDescription = null, tint = Lite.blue, modifier = Modifier.size(22.dp))
        }
        if (navigate) {
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, contentDescription = null, tint = Lite.chevron, modifier = Modifier.size(20.dp))
        }
    }
}

// 试听 / 停播（同一入口，已在放同一首则停）。
private fun previewRingtone(
    ctx: android.content.Context,
    slot: MutableState<Ringtone?>,
    setPlaying: (String?) -> Unit,
    playingNow: String?,
    token: String,
    uri: Uri,
) {
    // Always stops the current preview first, so at most one Ringtone plays at a time. playingNow
    // was captured by the caller before this reset, so the comparison below still sees the old
    // token.
    stopRingtone(slot, { setPlaying(null) })
    // Example: with "a" playing, tapping "a" stops it and returns with the token null; tapping "b"
    // stops "a" and goes on to play "b".
    if (playingNow == token) return // 再点同一首 = 停播
    // getRingtone can return null; in that case nothing plays, but the slot and token below are
    // still set.
    val r = RingtoneManager.getRingtone(ctx, uri)
    if (r != null) {
        // Media usage routes the preview through media playback rather than the ringer, so the
        // ringer's volume and mode do not govern it.
        r.audioAttributes = AudioAttributes.Builder()
            .setUsage(AudioAttributes.USAGE_MEDIA)
            .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
            .build()
        // Playback errors are swallowed, and the token is still recorded.
        runCatching { r.play() }
    }
    slot.value = r
    setPlaying(token)
}

// State accessors used by the preset rows and the dispose effect.
internal fun previewingOf(previewing: MutableState<String?>): String? = previewing.value
internal fun choiceOf(choice: MutableState<String?>): String? = choice.value
internal fun setChoice(choice: MutableState<String?>, id: String) { choice.value = id }
/**
 * previewing.value is read here, before previewRingtone clears it, which is what makes a second
 * tap on the same id stop the preview.
 */
internal fun preview(player: MutableState<Ringtone?>, ctx: android.content.Context, previewing: MutableState<String?>, id: String, uri: Uri) =
    previewRingtone(ctx, player, { previewing.value = it }, previewing.value, id, uri)
internal fun stop(player: MutableState<Ringtone?>, previewing: MutableState<String?>) = stopRingtone(player, { previewing.value = null })

private fun stopRingtone(slot: MutableState<Ringtone?>, onStopped: () -> Unit) {
    // Stop errors are ignored, so the slot is still cleared and the callback still runs even if
    // the ringtone fails to stop.
    runCatching { slot.value?.stop() }
    slot.value = null
    // Runs last, so observers of the token see null only after the slot has already been emptied.
    onStopped()
}
