package com.torrerio.app.ui.components

import androidx.compose.ui.graphics.vector.ImageVector

/** One navigation tab: its route, label, and selected/unselected icon pair. */
internal data class NavTab(
    val route: String,
    val label: String,
    val on: ImageVector,
    val off: ImageVector,
)
