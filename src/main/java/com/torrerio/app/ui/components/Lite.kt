package com.torrerio.app.ui.components

import androidx.compose.ui.graphics.Color

/**
 * Fixed light color tokens for the lite screens.
 */
object Lite {
    val Bg = Color(0xFFFFFFFF)
    val GroupBg = Color(0xFFF5F6F8)
    val Ink = Color(0xFF0B1220)
    val Label = Color(0xFF5B6475)
    val Muted = Color(0xFF6B7280)
    val Hairline = Color(0xFFEEF0F3)
    val Field = Color(0xFFF2F4F7)
    /**
     * Aliases read their source when the object initializes, so they must stay declared below it.
     * Changing Field also changes IconBtn.
     */
    val IconBtn = Field               // same value as Field
    val IconInk = Color(0xFF3A4252)
    val Blue = Color(0xFF1557F0)
    val BlueSoft = Color(0xFFEAF0FE)
    val Green = Color(0xFF12A150)
    val CallGreen = Green              // same value as Green
    val GreenSoft = Color(0xFFE7F6EE)
    val GreenInk = Color(0xFF0E7A3E)
    val Red = Color(0xFFD93036)
    val TabOff = Muted                 // same value as Muted
    val AvatarBg = Color(0xFFEEF0F4)
    val Chevron = Color(0xFFA0A7B4)
    val Orange = Color(0xFFD97706)
    val OrangeInk = Color(0xFFB45309)
    val RedSoft = Color(0xFFFDECEC)
}
