package com.torrerio.app.ui.components

import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.layout.LayoutCoordinates
import androidx.compose.ui.layout.boundsInWindow

/**
 * In-window bounds of the pressed element, read from its captured layout coordinates.
 */
class PressTarget {
    /**
     * Stays null until coordinates are captured.
     */
    internal var coords: LayoutCoordinates? = null
    /** Null if never captured or currently detached. */
    fun bounds(): Rect? = coords?.takeIf { it.isAttached }?.boundsInWindow()
}
