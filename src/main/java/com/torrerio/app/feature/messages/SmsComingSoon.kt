/*
 * Renders the messages placeholder screen and decides whether the real messages screen may be
 * shown. SmsComingSoon lays out a header or top bar, a gradient card holding the SmsOffArt
 * illustration, centred text and a three-step strip. SmsOffArt draws on a Canvas in a fixed
 * 352×252 coordinate space scaled to the card's width. SmsGate and rememberSmsOpen both collect
 * the shared SmsOpen.state and call SmsOpen.refresh with a Koin-injected SmsRepository when they
 * enter composition. SmsGate also stores rules agreement in private SharedPreferences under
 * RULES_KEY and shows the rules dialog over the content until the user agrees.
 */
package com.torrerio.app.feature.messages

import android.content.Context
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.automirrored.outlined.Article
import androidx.compose.material.icons.outlined.Language
import androidx.compose.material.icons.outlined.MarkChatRead
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.RoundRect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineBreak
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torrerio.app.ui.components.Lite
import com.torrerio.app.ui.components.LiteHeader
import com.torrerio.app.ui.components.LiteTopBar
import com.torrerio.app.ui.components.PaxDialog
import com.torrerio.app.ui.components.readable
import com.torrerio.app.ui.tr
import com.torrerio.shared.repository.SmsRepository
import org.koin.compose.koinInject

/**
 * The card uses ART_W / ART_H as its aspect ratio, so the canvas height always matches the art's
 * proportions and one scale factor serves both axes; a 352 px wide card is 252 px tall.
 */
private const val ART_W = 352f // art viewBox
private const val ART_H = 252f

/**
 * Placeholder shown when messages aren't available: a blue illustration card,
 * a centered title and text, and a three-step preview strip.
 *
 * With [onBack] set, a top bar with a back action is shown; otherwise the
 * plain messages header.
 */
@Composable
fun SmsComingSoon(onClose: (() -> Unit)? = null, onBack: (() -> Unit)? = null) {
    Column(
        Modifier
            .fillMaxSize()
            .background(Lite.bg),
    ) {
        if (onBack != null) {
            LiteTopBar(onBack)
        } else {
            LiteHeader(tr("nav_messages"))
        }
        // verticalScroll comes before padding, so the padding belongs to the scrolling content and
        // scrolls with it rather than staying fixed around the viewport.
        Column(
            Modifier
                .readable(480.dp)
                .verticalScroll(rememberScrollState())
                .padding(start = 12.dp, end = 12.dp, top = 8.dp, bottom = 24.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            val artShape = RoundedCornerShape(28.dp)
            // fillMaxWidth then aspectRatio derives the height from the width. shadow comes before
            // clip so the blue glow is drawn outside the rounded corners. clip comes before
            // background so the gradient follows the 28 dp corners. The art drawn inside is
            // clipped to the card as well.
            Box(
                Modifier
                    .padding(horizontal = 8.dp)
                    .fillMaxWidth()
                    .aspectRatio(ART_W / ART_H)
                    .shadow(14.dp, artShape, ambientColor = Lite.blue, spotColor = Lite.blue)
                    .clip(artShape)
                    .background(
                        Brush.linearGradient(
                            colorStops = arrayOf(
                                0f to Color(0xFF0B3AA8),
                                0.52f to Lite.blue,
                                1f to Color(0xFF4F7BFF),
                            ),
                        ),
                    ),
                contentAlignment = Alignment.TopStart,
            ) { SmsOffArt(Modifier.fillMaxSize()) }

            Text(
                tr("sms_soon_title"),
                Modifier.padding(top = 30.dp),
                color = Lite.ink,
                fontSize = 20.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center,
            )
            // LineBreak.Heading asks text layout to balance line lengths, which suits centred
            // multi-line body text.
            Text(
                tr("sms_soon_text"),
                Modifier.padding(top = 10.dp),
                color = Lite.muted,
                fontSize = 15.sp,
                textAlign = TextAlign.Center,
                lineHeight = 23.sp,
                style = TextStyle(
                    lineBreak = LineBreak.Heading,
                ),
            )

            // Three-step preview of the feature.
            Row(
                Modifier
                    .padding(start = 8.dp, end = 8.dp, top = 28.dp)
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(20.dp))
                    .background(Lite.groupBg)
                    .padding(horizontal = 12.dp, vertical = 16.dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // Each step pairs an icon with a translation key; list order is left-to-right
                // display order.
                val steps = listOf(
                    Icons.Outlined.Language to "sms_soon_step1",
                    Icons.AutoMirrored.Outlined.Article to "sms_soon_step2",
                    Icons.Outlined.MarkChatRead to "sms_soon_step3",
                )
                // An arrow goes before every step except the first, so three steps give two
                // arrows. Arrows have a fixed size and no weight, so they are measured first and
                // the step columns share the remaining width equally. The 11 dp top padding
                // centres the 18 dp arrow against the 40 dp tile: (40 − 18) / 2 = 11.
                steps.forEachIndexed { i, (icon, key) ->
                    if (i > 0) Icon(
                        Icons.AutoMirrored.Filled.KeyboardArrowRight, null,
                        Modifier.padding(top = 11.dp).size(18.dp),
                        tint = Lite.chevron,
                    )
                    Column(
                        Modifier.weight(1f),
                        horizontalAlignment = Alignment.CenterHorizontally,
                    ) {
                        Box(
                            Modifier
                                .size(40.dp)
                                .clip(RoundedCornerShape(14.dp))
                                .background(Color.White),
                            contentAlignment = Alignment.Center,
                        ) { Icon(icon, null, Modifier.size(21.dp), tint = Lite.blue) }
                        Text(
                            tr(key),
                            Modifier.padding(top = 8.dp),
                            color = Lite.ink,
                            fontSize = 13.sp,
                            fontWeight = FontWeight.SemiBold,
                            textAlign = TextAlign.Center,
                            lineHeight = 17.sp,
                        )
                    }
                }
            }
        }
    }
}

/**
 * Flat illustration: a phone outline with a chat bubble, a message window
 * with a green check badge, rings and sparkles. Coordinates are in a
 * 352×252 viewBox scaled to the canvas width.
 */
@Composable
private fun SmsOffArt(modifier: Modifier) {
    val blue = Lite.blue
    val ink = Lite.ink
    val green = Lite.green
    Canvas(modifier) {
        // Only the width drives the scale because the aspect ratio keeps height proportional. At
        // 704 px wide, k = 2 and the viewBox point (150, 34) lands at (300, 68).
        val k = size.width / ART_W // viewBox scale
        // Scales position, size and corner radius alike, so every shape keeps its proportions at
        // any card width.
        fun r(x: Float, y: Float, w: Float, h: Float, cr: Float, color: Color) =
            drawRoundRect(
                color,
                Offset(x * k, y * k),
                Size(w * k, h * k),
                CornerRadius(cr * k),
            )

        fun dot(x: Float, y: Float, rad: Float, color: Color) =
            drawCircle(color, rad * k, Offset(x * k, y * k))

        // Builds an eight-vertex path: the outer tips lie on the axes at distance outer, and the
        // inner corners lie on the diagonals at ±inner. For star(60, 42, 6, 1.8), the top tip is
        // (60, 36) and the next corner is (61.8, 40.2).
        fun star(cx: Float, cy: Float, outer: Float, inner: Float, color: Color) {
            val path = Path().apply {
                moveTo(cx * k, (cy - outer) * k)
                lineTo((cx + inner) * k, (cy - inner) * k)
                lineTo((cx + outer) * k, cy * k)
                lineTo((cx + inner) * k, (cy + inner) * k)
                lineTo(cx * k, (cy + outer) * k)
                lineTo((cx - inner) * k, (cy + inner) * k)
                lineTo((cx - outer) * k, cy * k)
                lineTo((cx - inner) * k, (cy - inner) * k)
                close()
            }
            drawPath(path, color)
        }

        // 3 rings (r 58.6/103.1/147.7), white @0.06, centre (312,40)
        val rings = floatArrayOf(147.7f, 103.1f, 58.6f)
        // The centre sits near the top-right corner, so most of each circle falls outside the
        // canvas and the card's clip cuts it off. All three fills are the same faint white, so
        // overlapping areas stack alpha and the innermost disc looks brightest.
        val centerX = 312f
        val centerY = 40f
        rings.forEach { ringR ->
            dot(centerX, centerY, ringR, Color.White.copy(alpha = 0.06f))
        }

        // Ground shadow
        drawOval(
            Color.Black.copy(alpha = 0.16f),
            Offset(80f * k, 220f * k),
            Size(208f * k, 16f * k),
        )

        // Phone outline: white @0.16 fill, white @0.55 stroke, r18
        r(150f, 34f, 96f, 186f, 18f, Color.White.copy(alpha = 0.16f))
        // Same rectangle as the fill above, drawn as a stroke so the outline sits on the
        // translucent body. The stroke width is scaled with k too.
        drawRoundRect(
            color = Color.White.copy(alpha = 0.55f),
            topLeft = Offset(150f * k, 34f * k),
            size = Size(96f * k, 186f * k),
            cornerRadius = CornerRadius(18f * k),
            style = Stroke(width = 1.6f * k),
        )
        // screen, speaker slot, home dot and screen placeholders
        r(159f, 52f, 78f, 146f, 8f, Color.White.copy(alpha = 0.1f))
        r(184f, 41.5f, 28f, 4f, 2f, Color.White.copy(alpha = 0.45f))
        dot(198f, 209f, 4f, Color.White.copy(alpha = 0.35f))
        r(167f, 64f, 40f, 6f, 3f, Color.White.copy(alpha = 0.45f))
        r(167f, 78f, 58f, 6f, 3f, Color.White.copy(alpha = 0.25f))
        r(167f, 124f, 46f, 22f, 8f, Color.White.copy(alpha = 0.2f))
        r(183f, 154f, 46f, 22f, 8f, Color.White.copy(alpha = 0.32f))

        // chat bubble tail
        val mark = Path().apply {
            // The tail is drawn before the bubble. The bubble covers y 46–100, which hides the
            // tail's top edge (y 96–99), so only the point below shows.
            moveTo(252f * k, 96f * k)
            lineTo(240f * k, 113f * k)
            lineTo(265f * k, 99f * k)
            close()
        }
        drawPath(mark, Color.White)

        // chat bubble with three dots
        r(232f, 46f, 98f, 54f, 16f, Color.White)
        // The dots share one size and spacing and fade left to right through decreasing alpha.
        dot(262f, 73f, 6f, blue.copy(alpha = 0.85f))
        dot(281f, 73f, 6f, blue.copy(alpha = 0.55f))
        dot(300f, 73f, 6f, blue.copy(alpha = 0.30f))

        // Message window: shadow, then raised body
        r(22f, 98f, 132f, 104f, 14f, ink.copy(alpha = 0.18f))
        // The shadow rectangle has the same size but sits 6 units lower (98 vs 92) and is drawn
        // first. Only a 6-unit band shows beneath the white body.
        r(22f, 92f, 132f, 104f, 14f, Color.White)
        // top bar: rounded top only
        val top = Path().apply {
            // Only the top corners get a radius; the bottom corners stay square so the 24-unit bar
            // (y 92–116) meets the body's flat interior.
            addRoundRect(
                RoundRect(
                    left = 22f * k, top = 92f * k,
                    right = 154f * k, bottom = 116f * k,
                    topLeftCornerRadius = CornerRadius(14f * k),
                    topRightCornerRadius = CornerRadius(14f * k),
                ),
            )
        }
        drawPath(top, Lite.blueSoft)
        // Three small dots spaced 10 units apart at the left of the title bar, followed by a white
        // pill filling the rest of the bar.
        dot(36f, 104f, 3f, Color(0xFFF87171))
        dot(46f, 104f, 3f, Color(0xFFFBBF24))
        dot(56f, 104f, 3f, Color(0xFF34D399))
        r(68f, 99.5f, 74f, 9f, 4.5f, Color.White)
        // message 1: two bars and a green badge with check
        r(36f, 131f, 44f, 6f, 3f, ink.copy(alpha = 0.55f))
        r(36f, 142f, 28f, 5f, 2.5f, ink.copy(alpha = 0.16f))
        dot(130f, 137f, 10f, green)
        // The path is left open and drawn with a round-capped stroke, so it renders as a check
        // mark centred on the green badge at (130, 137).
        val tick = Path().apply {
            moveTo(125.4f * k, 137.2f * k)
            lineTo(128.6f * k, 140.4f * k)
            lineTo(134.6f * k, 134f * k)
        }
        drawPath(tick, Color.White, style = Stroke(width = 2f * k, cap = StrokeCap.Round, join = StrokeJoin.Round))
        // divider, then message 2: two bars
        drawRect(ink.copy(alpha = 0.08f), Offset(36f * k, 156f * k), Size(104f * k, 1f * k))
        r(36f, 167f, 50f, 6f, 3f, ink.copy(alpha = 0.55f))
        r(36f, 178f, 34f, 5f, 2.5f, ink.copy(alpha = 0.16f))
        // blue pill bottom-right with a white knob
        r(110f, 165f, 32f, 18f, 9f, blue)
        dot(133f, 174f, 6.5f, Color.White)

        // Sparkles: two four-point stars and dots
        star(292f, 139.4f, 7.4f, 2.2f, Color.White.copy(alpha = 0.65f))
        star(60f, 42f, 6f, 1.8f, Color.White.copy(alpha = 0.55f))
        dot(118f, 62f, 2.4f, Color.White.copy(alpha = 0.40f))
        dot(318f, 190f, 2f, Color.White.copy(alpha = 0.40f))
        dot(30f, 222f, 2f, Color.White.copy(alpha = 0.35f))
    }
}

/**
 * Gate for the messages feature: a blank background while availability is
 * unknown, [closed] when unavailable, [content] when available. Until the user
 * agrees to the rules, the rules dialog is shown over [content]; declining
 * calls [onDecline].
 */
@Composable
fun SmsGate(
    onDecline: () -> Unit,
    closed: @Composable () -> Unit,
    content: @Composable () -> Unit,
) {
    val repo = koinInject<SmsRepository>()
    val context = LocalContext.current
    // Agreement is read from and written to this private preferences file only.
    val prefs = context.getSharedPreferences("torrerio_sms", Context.MODE_PRIVATE)
    val open by SmsOpen.state.collectAsState()
    // The flag is read from preferences once, at first composition. remember has no key, so it
    // changes only through onAgree, not through later writes elsewhere.
    var agreed by remember { mutableStateOf(prefs.getBoolean(RULES_KEY, false)) }

    // Refresh availability once on entry.
    LaunchedEffect(Unit) {
        // Unit as key means this runs each time the gate enters composition, not on recomposition.
        // The true argument differs from rememberSmsOpen's false.
        SmsOpen.refresh(repo, true)
    }
    // A null state counts as not yet known and shows only the background. That avoids flashing the
    // placeholder or the content before the first answer arrives.
    when (open) {
        null -> Box(Modifier.fillMaxSize().background(Lite.bg))
        false -> closed()
        true -> {
            // Content is composed first and keeps composing while the dialog is shown, so the
            // dialog appears above a live screen.
            content()
            if (!agreed) {
                // remember(prefs) keeps one lambda instance across recompositions. It writes the
                // preference with an asynchronous apply, then flips agreed so the dialog
                // disappears immediately without waiting for the write.
                val onAgree = remember(prefs) {
                    {
                        prefs.edit().putBoolean(RULES_KEY, true).apply()
                        agreed = true
                    }
                }
                // Declining leaves agreed false and writes nothing, so the dialog appears again
                // the next time the gate shows content.
                SmsRulesDialog(onAgree = onAgree, onCancel = onDecline)
            }
        }
    }
}

/**
 * Whether messages are available. Triggers a refresh on first composition;
 * true only once availability has been confirmed.
 */
@Composable
fun rememberSmsOpen(): Boolean {
    // Shares SmsOpen.state with SmsGate, so a refresh started by either updates both.
    val repo = koinInject<SmsRepository>()
    val open by SmsOpen.state.collectAsState()
    LaunchedEffect(Unit) {
        SmsOpen.refresh(repo, false)
    }
    // Both null (unknown) and false map to false, so callers act only on confirmed availability.
    return open == true
}

/**
 * The stored value is looked up only by this exact key. Changing it ignores earlier agreements,
 * and every user sees the rules dialog again.
 */
private const val RULES_KEY = "sms_rules_agreed_v1"

/**
 * One-time rules notice shown once messages are available. "Agree" calls
 * [onAgree]; dismissing or "later" calls [onCancel].
 */
@Composable
private fun SmsRulesDialog(onAgree: () -> Unit, onCancel: () -> Unit) {
    // Both dismissing and the "later" button lead to onCancel, so only the confirm button records
    // agreement.
    PaxDialog(
        title = tr("sms_rules_title"),
        onDismiss = onCancel,
        confirmText = tr("sms_rules_agree"),
        onConfirm = onAgree,
        dismissText = tr("sms_rules_later"),
        dismissOnClickOutside = false,
    ) {
        Text(
            tr("sms_rules_body"),
            color = Lite.muted,
            fontSize = 14.sp,
            lineHeight = 21.sp,
        )
    }
}
