package com.torrerio.app.ui.components

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Shape
import androidx.compose.ui.graphics.vector.ImageVector
import kotlinx.coroutines.flow.MutableStateFlow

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
