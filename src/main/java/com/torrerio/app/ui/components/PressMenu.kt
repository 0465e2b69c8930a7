package com.torrerio.app.ui.components

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import kotlinx.coroutines.flow.MutableStateFlow
import androidx.activity.compose.BackHandler
import androidx.compose.animation.core.Animatable
import androidx.compose.animation.core.tween
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.IntrinsicSize
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.WindowInsets
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBars
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBars
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.addOutline
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.layout
import androidx.compose.ui.layout.onGloballyPositioned
import androidx.compose.ui.layout.positionInWindow
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import kotlin.math.roundToInt

/** Process-wide single slot: only one menu can be open at a time. */
object PressMenu {
    data class Item(
        val label: String,
        val icon: ImageVector,
        val destructive: Boolean = false,
        val onClick: () -> Unit,
    )

    /**
     * A menu request. Bundles everything the overlay needs (bounds, shape, items) into one object.
     * [dismiss] with a request only clears the slot if that request is still the current one, so a
     * stale dismissal can't wipe a menu opened after it. [id] defaults to a fresh timestamp, so
     * re-posting identical content still counts as a distinct request.
     */
    data class Request(
        val bounds: Rect,
        val shape: Shape,
        val items: List<Item>,
        val alignEnd: Boolean,
        val id: Long = System.nanoTime(),
    )

    internal val current = MutableStateFlow<Request?>(null)

    /**
     * Replaces any open menu, since the slot holds one request.
     */
    fun show(r: Request) { current.value = r }
    /**
     * Clears the slot whatever request is showing.
     */
    fun dismiss() { current.value = null }
    /**
     * Clears only if r still equals the current request, compared by equality. Distinct ids keep a
     * late dismissal from closing a newer menu with the same content.
     */
    fun dismiss(r: Request?) { if (r != null) current.compareAndSet(r, null) }
}

/** Rounded corners of the menu card. */
private val MenuShape = RoundedCornerShape(14.dp)

@Composable
fun rememberPressTarget(): PressTarget = remember { PressTarget() }

/**
 * Records this node's layout coordinates into [t] whenever it is positioned.
 */
fun Modifier.pressTarget(t: PressTarget): Modifier =
    onGloballyPositioned { t.coords = it }

/**
 * Renders the overlay driven by [PressMenu]. While a request is open it scrims the
 * screen except a cut-out over the source's shape, and shows the action card beside
 * the source, clamped to the content area between the status- and navigation-bar
 * insets. Renders nothing while no request is open.
 */
@Composable
fun PressMenuHost() {
    // Returning early also drops the BackHandler, so back is handled normally while no menu is
    // open.
    val request = PressMenu.current.collectAsState().value ?: return

    // Back dismisses the menu.
    BackHandler { PressMenu.dismiss() }

    val density = LocalDensity.current
    val topInset = WindowInsets.statusBars.getTop(density)
    val bottomInset = WindowInsets.navigationBars.getBottom(density)
    // Window-space origin of this overlay's own box.
    var origin by remember { mutableStateOf(Offset.Zero) }

    // Fade-in of the whole overlay; restarts for every new request.
    val revealProgress = remember(request.id) { Animatable(0f) }
    // Keyed on request.id, so each new request fades in from zero again.
    LaunchedEffect(request.id) { revealProgress.animateTo(1f, tween(140)) }
    val scrim = Lite.ink.copy(alpha = 0.45f)

    // These are in pixels; at density 3 they are 36 and 30.
    val edgeMargin = with(density) { 12.dp.roundToPx() }
    val gap = with(density) { 10.dp.roundToPx() }

    // Place the menu card just beside the source: its leading edge lines up with the
    // source's leading edge, dropping below with a gap; an end-aligned source opens
    // leftward instead. Flip above when it wouldn't clear the navigation bar, then
    // clamp into the safe content area.
    Box(
        modifier = Modifier
            .fillMaxSize()
            .onGloballyPositioned { origin = it.positionInWindow() }
            .pointerInput(request.id) { detectTapGestures { PressMenu.dismiss() } }
            .graphicsLayer { alpha = revealProgress.value }
            .drawBehind {
                // request.bounds is in window space; subtracting the overlay's window origin gives
                // local coordinates. For example, bounds top 300 with origin y 24 gives a local
                // top of 276.
                val sourceRect = request.bounds.translate(-origin)
                val cutout = Path().apply {
                    // The outline is built at zero with the source's size, then moved to the
                    // source's top-left.
                    addOutline(request.shape.createOutline(sourceRect.size, layoutDirection, this@drawBehind))
                    translate(sourceRect.topLeft)
                }
                val size = drawContext.size
                drawContext.canvas.save()
                try {
                    // Difference clipping keeps the scrim off the source's shape, so the source
                    // shows through undimmed.
                    drawContext.transform.clipPath(cutout, ClipOp.Difference)
                    drawRect(scrim)
                } finally {
                    drawContext.canvas.restore()
                    // This puts back the draw size captured before clipping, so anything drawn
                    // after this block sees the same size.
                    drawContext.size = size
                }
            },
    ) {
        Column(
            modifier = Modifier
                .layout { measurable, constraints ->
                    val placeable = measurable.measure(constraints.copy(minWidth = 0, minHeight = 0))
                    val w = constraints.maxWidth
                    val h = constraints.maxHeight
                    val source = request.bounds.translate(-origin)

                    // coerceAtMost runs last, so a card wider than w minus both margins ends up
                    // left of the margin. For example, at 36px margin, w 1080 and a 600px card,
                    // source.left 700 clamps to 444.
                    val x = (if (request.alignEnd) source.right.roundToInt() - placeable.width
                             else source.left.roundToInt())
                        .coerceAtLeast(edgeMargin).coerceAtMost(w - edgeMargin - placeable.width)
                    val yBelow = source.bottom.roundToInt() + gap
                    val yAbove = source.top.roundToInt() - gap - placeable.height
                    val maxY = h - bottomInset - edgeMargin
                    // The order is below if it clears the navigation bar, else above if it clears
                    // the status bar, else clamped. In a card taller than the space, coerceAtLeast
                    // wins and keeps its top visible.
                    val y = if (yBelow + placeable.height <= maxY) yBelow
                            else if (yAbove >= topInset + edgeMargin) yAbove
                            else yBelow.coerceAtMost(maxY - placeable.height).coerceAtLeast(topInset + edgeMargin)

                    // Taking the whole w by h keeps x and y in the overlay's own coordinates,
                    // which are the ones used for source.
                    layout(w, h) { placeable.place(x, y) }
                }
                .widthIn(min = 184.dp, max = 280.dp)
                .width(IntrinsicSize.Max)
                .shadow(elevation = 16.dp, shape = MenuShape,
                        ambientColor = Color(0x330B1220), spotColor = Color(0x330B1220))
                .clip(MenuShape)
                .background(Color.White),
        ) {
            // Dividers go only between rows; an empty list gives a card with no rows.
            request.items.forEachIndexed { index, item ->
                if (index > 0) Box(Modifier.fillMaxWidth().height(1.dp).background(Lite.hairline))
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .height(50.dp)
                        .clickable(role = Role.Button) {
                            // Dismissing first means the action runs after this request is already
                            // dismissed.
                            PressMenu.dismiss()
                            item.onClick()
                        }
                        .padding(horizontal = 16.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    val tint = if (item.destructive) Lite.red else Lite.ink
                    Text(
                        item.label,
                        modifier = Modifier.weight(1f),
                        color = tint,
                        fontSize = 16.sp,
                        fontWeight = if (item.destructive) FontWeight.Medium else FontWeight.Normal,
                        maxLines = 1,
                        overflow = TextOverflow.Ellipsis,
                    )
                    Spacer(Modifier.width(16.dp))
                    // The row's label names the action, so the icon carries no description.
                    Icon(imageVector = item.icon, contentDescription = null, tint = tint, modifier = Modifier.size(22.dp))
                }
            }
        }
    }
}
