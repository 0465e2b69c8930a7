/*
 * Draws a full-screen phone keypad whose key size follows the available height. It reads dialer
 * state from DialerViewModel and the caller-line state from the injected CallEngine. Key presses,
 * backspace and long-press clear go back to the view model. The call button either shows a toast
 * for an empty number or hands the dialed text and the chosen lease id to callTapped. Above the
 * keys, a chip opening DefaultNumberDialog appears when there are several group lines; otherwise
 * the screen shows the user's own number and any reason calling is blocked.
 */
package com.torrerio.app.feature.dialer

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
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
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Backspace
import androidx.compose.material.icons.filled.Call
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.torrerio.app.calling.CallEngine
import com.torrerio.app.feature.settings.DefaultNumberDialog
import com.torrerio.app.ui.components.Lite
import com.torrerio.app.ui.components.LiteGrad
import com.torrerio.app.ui.components.blockedText
import com.torrerio.app.ui.components.callTapped
import com.torrerio.app.ui.components.formatDialed
import com.torrerio.app.ui.components.liteCard
import com.torrerio.app.ui.components.MyNumberLine
import com.torrerio.app.ui.components.pageBg
import com.torrerio.app.ui.components.readable
import com.torrerio.app.ui.components.PaxToast
import com.torrerio.app.ui.tr
import com.torrerio.shared.i18n.Strings
import com.torrerio.shared.model.LeaseStatus
import com.torrerio.shared.model.MemberState
import kotlin.math.cos
import kotlin.math.sin
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel

/**
 * Each row pairs a key's digit with its letter caption. An empty caption makes DialKey draw the
 * digit alone. "*" and "#" get their own drawing whatever their caption, and "0" shows "+" beneath
 * it.
 */
private val KEYPAD = listOf(
    listOf("1" to "", "2" to "ABC", "3" to "DEF"),
    listOf("4" to "GHI", "5" to "JKL", "6" to "MNO"),
    listOf("7" to "PQRS", "8" to "TUV", "9" to "WXYZ"),
    listOf("*" to "", "0" to "+", "#" to ""),
)

@Composable
fun KeypadScreen(
    viewModel: DialerViewModel = koinViewModel(),
    onCall: () -> Unit = {},
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // Prefers the number whose lease matches the selected lease id and falls back to the first
    // one, so this is null only when myNumbers is empty.
    val myNumber = state.myNumbers.firstOrNull { it.leaseId == state.selectedLeaseId }
        ?: state.myNumbers.firstOrNull()
    // These flows are collected with lifecycle awareness, so the header and blocked reason
    // recompose whenever the engine publishes new group lines, line state or minutes-back time.
    val engine = koinInject<CallEngine>()
    val groupLines by engine.groupLines.collectAsStateWithLifecycle()
    val groupNote by engine.groupNote.collectAsStateWithLifecycle()
    val lineState by engine.lineState.collectAsStateWithLifecycle()
    val minutesBackAt by engine.minutesBackAt.collectAsStateWithLifecycle()
    // The group line, when there is exactly one.
    val onlyMember = groupLines.singleOrNull()
    // null when nothing blocks calling (always null with several group lines);
    // otherwise the reason shown under YOUR NUMBER.
    val blocked = if (groupLines.size > 1) null
        else if (onlyMember != null) blockedText(onlyMember.state, onlyMember.minutesBackAt, false)
        else blockedText(lineState, minutesBackAt, false)
    // Local UI flag only: the dialog stays composed while it is true, and its dismiss callback
    // sets it back to false.
    var sourceSheet by remember { mutableStateOf(false) }
    if (sourceSheet) DefaultNumberDialog({ sourceSheet = false })
    // isBlank means a number of only spaces also gets the toast. Otherwise the lease id is passed
    // through and may be null when the user has no numbers.
    val place = {
        if (state.dialed.isBlank()) {
            PaxToast.show(context, Strings.t("lite_enter_number"))
        } else {
            callTapped(context, state.dialed, myNumber?.leaseId)
        }
    }
    // The keypad fills the screen: size each key to the space left under the fixed header.
    BoxWithConstraints(modifier = Modifier.fillMaxSize().pageBg().statusBarsPadding()) {
        // Worked example: at an 800dp max height, (800 − 220) / 6.1 ≈ 95dp is clamped to 74dp. At
        // 600dp it gives ≈ 62dp unchanged, and at 500dp ≈ 46dp is raised to 48dp.
        val keySize = ((maxHeight - 220.dp) / 6.1f).coerceIn(48.dp, 74.dp)
        // The gap scales with the key, so at a 74dp key the gap is about 20dp.
        val keyGap = keySize * 0.27f
        Column(
            modifier = Modifier.fillMaxHeight().readable(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
        // Empty header row that keeps the top spacing.
        Row(Modifier.fillMaxWidth().height(64.dp).padding(start = 20.dp, end = 16.dp),
            horizontalArrangement = Arrangement.End, verticalAlignment = Alignment.CenterVertically) {
        }

        // YOUR NUMBER block.
        if (groupLines.size > 1) {
            // Chip with the default line; tap opens the default-number dialog.
            val primary = groupLines.firstOrNull { it.isDefault } ?: groupLines.first()
            // The translated phrase is split at {n}, the slot for the number.
            val segs = tr("dial_from").split("{n}")
            // Clickable is applied before the padding, so the whole padded chip, not just its
            // text, opens the dialog.
            Row(
                modifier = Modifier.liteCard(20.dp)
                    .clickable { sourceSheet = true }
                    .padding(start = 14.dp, top = 8.dp, end = 10.dp, bottom = 8.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Box(Modifier.size(8.dp).clip(CircleShape).background(Lite.green))
                Spacer(Modifier.width(8.dp))
                Text(buildAnnotatedString {
                    // getOrElse covers a translation without {n}: split then yields a single
                    // segment, so the second label part is empty and the number follows the whole
                    // phrase. For example, "Calling from {n} now" gives "Calling from " and "
                    // now".
                    withStyle(SpanStyle(color = Lite.label)) { append(segs.getOrElse(0) { "" }) }
                    withStyle(SpanStyle(color = Lite.ink, fontWeight = FontWeight.SemiBold)) { append(primary.display) }
                    withStyle(SpanStyle(color = Lite.label)) { append(segs.getOrElse(1) { "" }) }
                }, fontSize = 14.sp)
                Icon(Icons.Filled.KeyboardArrowDown, contentDescription = null, tint = Lite.label,
                    modifier = Modifier.size(18.dp))
            }
        } else {
            // A blocked line always uses the plain label in the chevron colour. An unblocked one
            // uses the active label when the lease is ACTIVE or the single group member is on
            // STANDBY.
            if (blocked != null) {
                MyNumberLine(tr("lite_my_number"), 13, Lite.chevron)
            } else {
                MyNumberLine(tr(
                    if (myNumber?.status == LeaseStatus.ACTIVE || onlyMember?.state == MemberState.STANDBY)
                        "lite_my_number_active" else "lite_my_number"), 13)
            }
            Spacer(Modifier.height(4.dp))
            // Falls back from the user's own number to the single group member's number, then to a
            // "no number" text.
            Text(
                myNumber?.display ?: onlyMember?.display ?: tr("lite_no_number"),
                color = Lite.ink, fontSize = 20.sp, fontWeight = FontWeight.SemiBold,
            )
            // In-place reason when blocked; otherwise nothing.
            if (blocked != null) {
                Spacer(Modifier.height(6.dp))
                Text(blocked, color = Color(0xFFB45309), fontSize = 13.sp,
                    textAlign = TextAlign.Center,
                    modifier = Modifier.padding(horizontal = 24.dp))
            }
        }
        // This and the weighted spacer under the readout split the leftover height equally, so the
        // CALL TO readout sits midway between the header block and the keys.
        Spacer(Modifier.weight(1f))

        // CALL TO readout — smaller font past 16 characters, kept on one line.
        Text(tr("lite_call_to"), color = Lite.label, fontSize = 13.sp)
        Spacer(Modifier.height(2.dp))
        val formatted = formatDialed(state.dialed)
        // The threshold is applied to the formatted text, so any separators formatDialed inserts
        // count toward the 16. A 17-character formatted number drops to 30sp.
        val dialedSize = if (formatted.length > 16) 30.sp else 36.sp
        // The prompt shows when the formatted text is empty, and it is greyed by checking the raw
        // dialed text.
        Text(
            formatted.ifEmpty { tr("lite_enter_number") },
            color = if (state.dialed.isEmpty()) Lite.chevron else Lite.ink,
            fontSize = dialedSize, fontWeight = FontWeight.Medium,
            maxLines = 1, overflow = TextOverflow.Ellipsis,
            modifier = Modifier.padding(horizontal = 24.dp),
        )
        Spacer(Modifier.weight(1f))

        // TWO stacked groups: labelled number keys, then the call row beneath — the
        // call button + backspace aligned under the keypad columns; backspace is
        // hidden at 0 digits.
        val keypadW = keySize * 3 + keyGap * 2
        // keypadW is three keys plus two gaps, so SpaceBetween in each row leaves exactly keyGap
        // between keys. At a 74dp key that is 222 + 2 × 19.98 ≈ 262dp.
        Column(
            modifier = Modifier.width(keypadW),
            verticalArrangement = Arrangement.spacedBy(keyGap),
            horizontalAlignment = Alignment.Start,
        ) {
            KEYPAD.forEach { row ->
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    // Evenly spread the keys across the row's full width.
                    horizontalArrangement = Arrangement.SpaceBetween,
                    verticalAlignment = Alignment.Top,
                ) {
                    // The key's label string is sent unchanged, so "*" and "#" reach press just
                    // like digits.
                    row.forEach { (digit, letters) ->
                        DialKey(digit, letters, keySize) { viewModel.press(digit) }
                    }
                }
            }
        }
        // Uses the same gap as between rows, so the call row reads as a fifth keypad row.
        Spacer(Modifier.height(keyGap))
        // Call row: spacer + call circle + backspace spread across the full keypad
        // width (SpaceBetween) so the call button sits centred under the 0 key.
        Row(
            modifier = Modifier.width(keypadW).padding(bottom = 14.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // This empty key-sized slot fills the left column, so SpaceBetween puts the call
            // button in the middle column.
            Spacer(Modifier.size(keySize))
            // Big CALL button — gradient + raised shadow.
            Box(
                modifier = Modifier
                    .size(keySize)
                    .shadow(10.dp, CircleShape, ambientColor = Color(0x3312A150), spotColor = Color(0x5512A150))
                    .clip(CircleShape)
                    .background(LiteGrad.green)
                    .clickable(onClick = place),
                contentAlignment = Alignment.Center,
            ) {
                // The icon carries the translated "call" description, giving the button an
                // accessible label.
                Icon(Icons.Filled.Call, tr("call"), tint = Color.White, modifier = Modifier.size(32.dp))
            }
            // Backspace, shown only when something is typed: tap deletes one digit,
            // long-press clears the whole number.
            Box(modifier = Modifier.size(keySize), contentAlignment = Alignment.Center) {
                // The surrounding Box keeps its key-sized slot even when the icon is hidden, so
                // the call button does not shift as the first digit is typed or the last removed.
                if (state.dialed.isNotEmpty()) {
                    // Padding applied after the click modifier keeps the touch target at the full
                    // 52dp while the glyph is drawn inside the 12dp inset.
                    Icon(
                        Icons.AutoMirrored.Outlined.Backspace,
                        contentDescription = tr("delete"),
                        tint = Lite.muted,
                        modifier = Modifier.size(52.dp)
                            .clip(CircleShape)
                            .combinedClickable(
                                onLongClick = { viewModel.clearDialed() },
                                onClick = { viewModel.backspace() },
                            )
                            .padding(12.dp),
                    )
                }
            }
        }
        }
    }
}

/**
 * Draws one circular key: liteCard is given half the size as its corner radius, which turns the
 * square key into a circle. The whole circle is clickable.
 */
@Composable
private fun DialKey(digit: String, letters: String, size: Dp, onClick: () -> Unit) {
    Box(
        modifier = Modifier
            .size(size)
            .liteCard(size / 2)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // Branch order matters: "*" and "#" are caught before the empty-caption test, and "1"
        // falls into the plain-digit branch because its caption is empty.
        when {
            digit == "*" -> Asterisk(modifier = Modifier.size(24.dp))
            digit == "#" -> Text("#", color = Lite.ink, fontSize = 30.sp, lineHeight = 32.sp)
            letters.isEmpty() -> Text(digit, color = Lite.ink, fontSize = 30.sp, lineHeight = 32.sp)
            else -> Column(horizontalAlignment = Alignment.CenterHorizontally) {
                Text(digit, color = Lite.ink, fontSize = 30.sp, lineHeight = 32.sp)
                Text(letters, color = Lite.label, fontSize = 11.sp, fontWeight = FontWeight.SemiBold, letterSpacing = 1.5.sp)
            }
        }
    }
}

/** Crisp asterisk: three *round-capped* dark line segments forming six even spokes. */
@Composable
private fun Asterisk(modifier: Modifier) {
    Canvas(modifier = modifier) {
        val c = center
        // Each line spans twice this length through the centre. On the 24dp canvas used by
        // DialKey, len is 12 − 1 = 11dp.
        val len = size.minDimension / 2 - 1.dp.toPx()
        val stroke = 2.4.dp.toPx()
        // The three angles are 60° apart, and each line through the centre yields two opposite
        // spokes, giving six spokes in all. At 90° the line is vertical, since dx is about 0 and
        // dy equals len.
        listOf(90.0, 30.0, 150.0).forEach { deg ->
            val r = Math.toRadians(deg)
            // Worked example for 30° with len 11dp: dx ≈ 9.53dp and dy = 5.5dp. The line then runs
            // from centre − (dx, dy) to centre + (dx, dy).
            val dx = (len * cos(r)).toFloat()
            val dy = (len * sin(r)).toFloat()
            drawLine(
                Lite.ink,
                start = Offset(c.x - dx, c.y - dy),
                end = Offset(c.x + dx, c.y + dy),
                strokeWidth = stroke,
                cap = StrokeCap.Round,
            )
        }
    }
}
