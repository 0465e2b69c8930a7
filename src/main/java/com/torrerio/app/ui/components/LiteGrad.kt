package com.torrerio.app.ui.components

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/** Lite gradient-tile palette: the four fixed tile gradients and the account/avatar gradient. */
object LiteGrad {
    /**
     * Each gradient runs from the lighter stop to the darker one. Blue and Green end on the
     * Lite.Blue and Lite.Green values.
     */
    val Red = gradientOf(Color(0xFFFF7A7F), Color(0xFFE5383B))
    val Blue = gradientOf(Color(0xFF5B8CFF), Color(0xFF1557F0))
    val Green = gradientOf(Color(0xFF3DDC84), Color(0xFF12A150))
    val Purple = gradientOf(Color(0xFFA78BFA), Color(0xFF7C3AED))
    @get:JvmName("blue") val blue = Blue
    @get:JvmName("green") val green = Green
    @get:JvmName("purple") val purple = Purple

    /** Account/avatar tile gradient (default linear gradient: top-left → bottom-right). */
    val Account = Brush.linearGradient(
        listOf(Color(0xFF1557F0), Color(0xFF4F7BFF), Color(0xFF7C5CFF)),
    )
}
