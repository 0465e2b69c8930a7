package com.torrerio.app.ui.theme

import androidx.compose.ui.graphics.Brush
import com.torrerio.app.feature.onboarding.ui.VBrand

/**
 * App brand palette for the number-feature screens: the same colours as [VBrand], read here in
 * both spellings, plus the gradient behind the tab headers.
 */
object Brand {
    val navy = VBrand.navy
    val blue = VBrand.blue
    val g50 = VBrand.g50
    val g100 = VBrand.g100
    val g200 = VBrand.g200
    val g400 = VBrand.g400
    val g500 = VBrand.g500
    val g700 = VBrand.g700
    val g900 = VBrand.g900
    val green = VBrand.green
    val amber = VBrand.amber
    val red = VBrand.red

    @get:JvmName("Navy") val Navy = navy
    @get:JvmName("Blue") val Blue = blue
    @get:JvmName("Soft") val Soft = VBrand.soft
    @get:JvmName("G50") val G50 = g50
    @get:JvmName("G200") val G200 = g200
    @get:JvmName("G400") val G400 = g400
    @get:JvmName("G500") val G500 = g500
    @get:JvmName("G700") val G700 = g700
    @get:JvmName("G900") val G900 = g900

    /** Tab header band: the brand hero gradient. */
    val headerGradient: Brush = VBrand.heroBrush
}
