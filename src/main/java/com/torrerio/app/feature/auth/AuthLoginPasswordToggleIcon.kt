/*
 * Draws the trailing eye icon for the login password field, showing the crossed-out eye while
 * showPass is true and the open eye otherwise.
 */
package com.torrerio.app.feature.auth

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.torrerio.app.ui.components.Lite

@Composable
internal fun AuthLoginPasswordToggleIcon(
    showPass: MutableState<Boolean>,
) {
    // Reading showPass.value here makes the icon redraw whenever the toggle flips.
    Icon(
        if (showPass.value) Icons.Filled.VisibilityOff
        else Icons.Filled.Visibility,
        "toggle",
        tint = Lite.muted,
    )
}
