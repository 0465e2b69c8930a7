package com.torrerio.app.calling

import android.content.Context
import android.os.PowerManager
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.systemBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.VolumeUp
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.CallEnd
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.outlined.Dialpad
import androidx.compose.material.icons.outlined.MicOff
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableLongStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.torrerio.app.ui.tr
import com.torrerio.app.ui.components.Lite
import com.torrerio.app.ui.components.numberKey
import com.torrerio.app.ui.components.prettyNumber
import com.torrerio.app.ui.components.readable
import com.torrerio.shared.model.Contact
import com.torrerio.shared.repository.ContactsRepository
import kotlinx.coroutines.delay
import org.koin.compose.koinInject
import kotlin.ranges.coerceAtLeast

private val HangUp = Color(0xFFEF4444)

// Rows of the DTMF keypad.
private val TONES = listOf(listOf('1', '2', '3'), listOf('4', '5', '6'), listOf('7', '8', '9'), listOf('*', '0', '#'))

/**
 * The live call screen: name and number, call status or timer, the line tag where one exists,
 * and the call controls (mute · keypad · speaker, hang up), or answer/decline for an incoming call.
 */
@Composable
fun InCallScreen(engine: CallEngine, waiting: Boolean, onSeen: () -> Unit, onAnswer: () -> Unit, onClose: () -> Unit) {
    val ui by engine.ui.collectAsStateWithLifecycle()
    // Report once a call is on screen.
    LaunchedEffect(ui != null) {
        if (ui != null) onSeen()
    }
    // Close once the engine has no call, unless [waiting] is set.
    LaunchedEffect(ui == null, waiting) {
        // With [waiting] set and no call, the screen stays on the blank background below instead
        // of closing.
        if (ui == null && !waiting) onClose()
    }
    val u = ui ?: run {
        // No call: keep a filled background.
        Box(Modifier.fillMaxSize().background(Lite.bg))
        // Return before any call-only state is created. The effects above are already registered,
        // so they still run.
        return
    }

    val contacts = koinInject<ContactsRepository>()
    // Keyed on the peer, so a different number starts with no name until its lookup finishes.
    val contactName = remember(u.peer) { mutableStateOf<String?>(null) }
    // Look the peer up in the cached contacts first; load the full list only when that has no match.
    LaunchedEffect(u.peer) {
        val key = numberKey(u.peer)
        // If neither list has a match, or the full load fails, the name stays null and the
        // formatted number is shown instead.
        contactName.value = findContactName(key, contacts.cachedList()) ?: findContactName(key, contacts.list().getOrNull())
    }
    // Keyed on the call id, so each new call opens with the keypad hidden and no typed digits.
    val keypad = remember(u.id) { mutableStateOf(false) }
    // The digits pressed so far on the keypad.
    val typed = remember(u.id) { mutableStateOf("") }

    val connectedAt = u.connectedAt
    val now = remember { mutableLongStateOf(System.currentTimeMillis()) }
    // Ticks only while the phase is ACTIVE. A phase change restarts the effect, and any other
    // phase ends the loop, so the timer holds still. The 500 ms step is half the display
    // resolution, so each second shows.
    LaunchedEffect(u.phase) {
        while (u.phase == CallEngine.Phase.ACTIVE) {
            now.longValue = System.currentTimeMillis()
            delay(500)
        }
    }

    // Screen off at the ear while the call is live and not on speaker.
    val nearEar = u.phase in setOf(CallEngine.Phase.DIALING, CallEngine.Phase.RINGING_OUT, CallEngine.Phase.ACTIVE) && !u.speaker
    ProximityScreenOff(nearEar)

    val status = when (u.phase) {
        CallEngine.Phase.DIALING -> tr("call_dialing")
        CallEngine.Phase.RINGING_OUT -> tr("call_ringing")
        CallEngine.Phase.INCOMING -> tr("call_incoming")
        CallEngine.Phase.CONNECTING -> tr("call_connecting")
        // Seconds since connect, shown as a clock. With no connectedAt the value is 0, and
        // coerceAtLeast(0) keeps it from going negative if connectedAt is ahead of this clock. For
        // example, 3,725,000 ms elapsed gives 3725 s, shown as "1:02:05".
        CallEngine.Phase.ACTIVE -> clock(((now.longValue - (connectedAt ?: now.longValue)) / 1000).coerceAtLeast(0))
        CallEngine.Phase.ENDED -> u.endKey?.let { tr(it) } ?: tr("call_ended")
    }

    BoxWithConstraints(
        Modifier
            .fillMaxSize()
            .background(Lite.bg)
            .systemBarsPadding(),
    ) {
        // Short screens use tighter sizes and spacing.
        val cramped = maxHeight < 700.dp
        Column(
            Modifier
                .fillMaxHeight()
                .readable(440.dp)
                .padding(horizontal = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The keypad takes the top spacing down to 24 dp and hides the avatar, leaving room
            // for the tone grid.
            Spacer(Modifier.height(if (keypad.value) 24.dp else if (cramped) 32.dp else 56.dp))

            if (!keypad.value) {
                // Avatar: the name's first letter, else a person icon.
                val avatar = if (cramped) 80.dp else 96.dp
                Box(
                    Modifier
                        .size(avatar)
                        .clip(CircleShape)
                        .background(Lite.avatarBg),
                    contentAlignment = Alignment.Center,
                ) {
                    // Only a letter becomes the initial; a name starting with a digit or symbol
                    // falls back to the person icon.
                    val initial = contactName.value?.trim()?.firstOrNull()?.takeIf { it.isLetter() }
                    if (initial != null) {
                        Text(initial.uppercase(), color = Lite.iconInk, fontSize = 36.sp, fontWeight = FontWeight.SemiBold)
                    } else {
                        Icon(Icons.Filled.Person, null, Modifier.size(avatar * 0.54f), tint = Lite.chevron)
                    }
                }
                Spacer(Modifier.height(18.dp))
            }

            // Name, or the formatted number when there is no contact: one line, ellipsised.
            Text(
                text = contactName.value ?: prettyNumber(u.peer),
                color = Lite.ink,
                fontSize = 30.sp,
                fontWeight = FontWeight.SemiBold,
                maxLines = 1,
                overflow = TextOverflow.Ellipsis,
                textAlign = TextAlign.Center,
            )
            // Under a contact name, show the number too.
            if (contactName.value != null) {
                Spacer(Modifier.height(4.dp))
                Text(prettyNumber(u.peer), color = Lite.muted, fontSize = 17.sp)
            }
            // Tag for the line the call is on, when the engine has a label for it.
            val lineTag = engine.lineLabel(u.line)
            if (lineTag != null) {
                Spacer(Modifier.height(10.dp))
                Text(
                    text = tr(if (u.outgoing) "call_from_line" else "call_to_line").replace("{n}", lineTag),
                    color = Lite.blue,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1,
                    overflow = TextOverflow.Ellipsis,
                    modifier = Modifier
                        .clip(CircleShape)
                        .background(Lite.blueSoft)
                        .padding(horizontal = 12.dp, vertical = 5.dp),
                )
            }
            Spacer(Modifier.height(10.dp))
            Text(
                status,
                color = if (u.phase == CallEngine.Phase.ENDED && u.endKey != null) Lite.red else Lite.label,
                fontSize = 17.sp,
                fontWeight = if (u.phase == CallEngine.Phase.ACTIVE) FontWeight.Medium else FontWeight.Normal,
            )

            // Pushes the controls to the bottom, with the name block at the top.
            Spacer(Modifier.weight(1f))

            if (u.phase == CallEngine.Phase.INCOMING) {
                Row(Modifier.fillMaxWidth().padding(horizontal = 16.dp), horizontalArrangement = Arrangement.SpaceBetween, verticalAlignment = Alignment.Top) {
                    LabeledRound(Icons.Filled.CallEnd, tr("call_decline"), HangUp, Color.White, 76.dp) { engine.endCall() }
                    // Decline ends the call through the engine, while answering is handed to the
                    // caller through onAnswer.
                    LabeledRound(Icons.Filled.Call, tr("call_answer"), Lite.callGreen, Color.White, 76.dp, onAnswer)
                }
            } else {
                if (keypad.value) {
                    // Keypad: the digits typed so far, then the tone grid.
                    Text(typed.value, fontSize = 30.sp, color = Lite.ink, maxLines = 1, modifier = Modifier.height(40.dp))
                    Spacer(Modifier.height(8.dp))
                    ToneKeys(cramped) { tone ->
                        typed.value = (typed.value + tone).takeLast(18)
                        engine.dtmf(tone)
                    }
                    Text(
                        tr("call_hide"),
                        color = Lite.blue,
                        fontSize = 16.sp,
                        modifier = Modifier
                            .padding(top = 14.dp)
                            .clip(CircleShape)
                            .clickable { keypad.value = false }
                            .padding(horizontal = 14.dp, vertical = 6.dp),
                    )
                } else {
                    // Mute and speaker act on the call; keypad opens the tone grid.
                    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.SpaceEvenly, verticalAlignment = Alignment.Top) {
                        Toggle(Icons.Outlined.MicOff, tr("call_mute"), u.muted, enabled = u.phase != CallEngine.Phase.ENDED) { engine.setMuted(!u.muted) }
                        // The keypad opens only during ACTIVE; in every other phase the button is
                        // greyed and takes no taps.
                        Toggle(Icons.Outlined.Dialpad, tr("call_keypad"), false, enabled = u.phase != CallEngine.Phase.ENDED && u.phase == CallEngine.Phase.ACTIVE) { keypad.value = true }
                        Toggle(Icons.AutoMirrored.Outlined.VolumeUp, tr("call_speaker"), u.speaker, enabled = u.phase != CallEngine.Phase.ENDED) { engine.setSpeaker(!u.speaker) }
                    }
                }
                // The hang-up key sits below either the toggles or the keypad; only the incoming
                // layout leaves it out.
                Spacer(Modifier.height(if (cramped) 20.dp else 36.dp))
                // Hang-up key: red while the call lasts; once it has ended it turns grey and stops taking taps.
                val ended = u.phase == CallEngine.Phase.ENDED
                Box(
                    Modifier
                        .size(76.dp)
                        .clip(CircleShape)
                        .background(if (ended) Lite.chevron else HangUp)
                        .clickable(enabled = !ended) { engine.endCall() },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(Icons.Filled.CallEnd, tr("call_hangup"), Modifier.size(34.dp), tint = Color.White)
                }
            }
            Spacer(Modifier.height(if (cramped) 28.dp else 56.dp))
        }
    }
}

/** A non-blank contact name whose number matches [key]; keys shorter than 7 characters never match. */
private fun findContactName(key: String, all: List<Contact>?): String? =
    all?.firstOrNull { key.length >= 7 && numberKey(it.number) == key }?.name?.takeIf { it.isNotBlank() }

/** A round button with its label under it. */
@Composable
private fun LabeledRound(icon: ImageVector, label: String, bg: Color, fg: Color, size: Dp, onClick: () -> Unit) {
    Column(horizontalAlignment = Alignment.CenterHorizontally) {
        Box(Modifier.size(size).clip(CircleShape).background(bg).clickable(onClick = onClick), contentAlignment = Alignment.Center) {
            Icon(icon, label, Modifier.size(34.dp), tint = fg)
        }
        Spacer(Modifier.height(8.dp))
        Text(label, color = Lite.label, fontSize = 15.sp)
    }
}

/** A round toggle with its label: filled with ink (white icon) when on, icon and label greyed when disabled. */
@Composable
private fun Toggle(icon: ImageVector, label: String, on: Boolean, enabled: Boolean, onClick: () -> Unit) {
    Column(Modifier.width(88.dp), horizontalAlignment = Alignment.CenterHorizontally) {
        Box(
            Modifier
                .size(72.dp)
                .clip(CircleShape)
                .background(if (on) Lite.ink else Lite.iconBtn)
                .clickable(enabled = enabled, onClick = onClick),
            contentAlignment = Alignment.Center,
        ) {
            val tint = when {
                on -> Color.White
                !enabled -> Lite.chevron
                else -> Lite.iconInk
            }
            Icon(icon, label, Modifier.size(28.dp), tint = tint)
        }
        Spacer(Modifier.height(8.dp))
        Text(label, color = if (enabled) Lite.label else Lite.chevron, fontSize = 13.sp)
    }
}

/** The DTMF tone grid. */
@Composable
private fun ToneKeys(cramped: Boolean, onKey: (Char) -> Unit) {
    val gap = if (cramped) 12.dp else 16.dp
    Column(verticalArrangement = Arrangement.spacedBy(gap), horizontalAlignment = Alignment.Start) {
        for (row in TONES) {
            Row(horizontalArrangement = Arrangement.spacedBy(gap)) {
                for (k in row) {
                    Box(
                        Modifier
                            .size(if (cramped) 56.dp else 66.dp)
                            .clip(CircleShape)
                            .background(Lite.iconBtn)
                            .clickable { onKey(k) },
                        contentAlignment = Alignment.Center,
                    ) { Text(k.toString(), color = Lite.ink, fontSize = 30.sp) }
                }
            }
        }
    }
}

/**
 * While [nearEar] is set, hold a proximity wake lock so the screen turns off when the phone is at
 * the face. Released when [nearEar] changes or the screen leaves the composition.
 */
@Composable
private fun ProximityScreenOff(nearEar: Boolean) {
    val ctx = LocalContext.current
    DisposableEffect(nearEar) {
        var lock: PowerManager.WakeLock? = null
        if (nearEar) {
            // The timed acquire releases itself after 4 hours (4 × 60 × 60 × 1000 = 14,400,000
            // ms), even if onDispose never runs.
            proximityLock(ctx)?.let { lock = it; it.acquire(4 * 60 * 60 * 1000L) }
        }
        // Release only if still held: the timed acquire may already have lapsed, and releasing a
        // wake lock that is no longer held throws.
        onDispose { lock?.let { if (it.isHeld) it.release() } }
    }
}

private fun proximityLock(ctx: Context): PowerManager.WakeLock? {
    val pm = ctx.getSystemService(PowerManager::class.java) ?: return null
    // Devices without the proximity lock level get null here, and the screen then stays on at the
    // ear.
    if (!pm.isWakeLockLevelSupported(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK)) return null
    return pm.newWakeLock(PowerManager.PROXIMITY_SCREEN_OFF_WAKE_LOCK, "exampleapp:call")
}

private fun clock(sec: Long): String {
    val h = sec / 3600
    val m = (sec % 3600) / 60
    val s = sec % 60
    // The hour field appears only from one hour up: 65 s gives "01:05" and 3725 s gives "1:02:05".
    // Minutes and seconds are always two digits.
    return if (h > 0) "%d:%02d:%02d".format(h, m, s) else "%02d:%02d".format(m, s)
}
