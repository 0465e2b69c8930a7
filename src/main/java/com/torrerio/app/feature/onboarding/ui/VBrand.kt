/*
 * Holds the onboarding palette as opaque ARGB colours in one singleton, and builds three linear
 * gradient brushes from those colours. A set of capitalised aliases repeats some of the lower-case
 * colours under their own JVM getter names.
 */
package com.torrerio.app.feature.onboarding.ui

import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color

/**
 * Brand colours and gradients for the onboarding UI.
 */
object VBrand {
    val navy      = Color(0xFF1A2980)
    val blue      = Color(0xFF2563EB)
    val blueMid   = Color(0xFF3B82F6)
    val blueLt    = Color(0xFF60A5FA)
    val soft      = Color(0xFFEFF6FF)
    val mid       = Color(0xFFDBEAFE)
    val g50       = Color(0xFFF8FAFC)
    val g100      = Color(0xFFF1F5F9)
    val g200      = Color(0xFFE2E8F0)
    val g300      = Color(0xFFCBD5E1)
    val g400      = Color(0xFF94A3B8)
    val g500      = Color(0xFF64748B)
    val g600      = Color(0xFF475569)
    val g700      = Color(0xFF334155)
    val g900      = Color(0xFF0F172A)
    val green     = Color(0xFF10B981)
    val greenDark = Color(0xFF059669)
    val amber     = Color(0xFFF59E0B)
    val red       = Color(0xFFEF4444)

    /**
     * No start or end offset is given, so the gradient runs diagonally across the whole drawn
     * area, from navy through blue to blueMid.
     */
    val heroBrush = Brush.linearGradient(
        colors = listOf(navy, blue, blueMid),
    )
    val blueBtnBrush = Brush.linearGradient(colors = listOf(navy, blue))
    val greenBtnBrush = Brush.linearGradient(colors = listOf(greenDark, green))

    // Capitalised spellings some screens read (own JVM getter names: they would clash with the
    // lower-case ones).
    @get:JvmName("BlueLt") val BlueLt = blueLt
    /**
     * Each alias copies a colour declared above it, so the source is already set when the object
     * initialises and both names hold the same Color.
     */
    @get:JvmName("G50") val G50 = g50
    @get:JvmName("G200") val G200 = g200
    @get:JvmName("G400") val G400 = g400
    @get:JvmName("G500") val G500 = g500
    @get:JvmName("G700") val G700 = g700
    @get:JvmName("G900") val G900 = g900
    @get:JvmName("Green") val Green = green
    @get:JvmName("Red") val Red = red
}
