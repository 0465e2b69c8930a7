package com.torrerio.app.ui.theme

import androidx.compose.ui.text.font.Font
import androidx.compose.ui.text.font.FontFamily
import com.torrerio.app.R

/** Serif display face for screen titles (res/font/torrerio_serif.ttf). */
val torreRioSerif: FontFamily = FontFamily(Font(R.font.torrerio_serif))
