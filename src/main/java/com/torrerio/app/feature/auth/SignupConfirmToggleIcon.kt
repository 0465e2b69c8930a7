/*
 * Draws the eye icon for the signup confirm-password field, showing the crossed-out eye while
 * showConf is true and the open eye otherwise.
 */
package com.torrerio.app.feature.auth

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Visibility
import androidx.compose.material.icons.filled.VisibilityOff
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.torrerio.app.feature.onboarding.ui.VBrand

@Composable
internal fun SignupConfirmToggleIcon(
    showConf: MutableState<Boolean>,
) {
    // Reading showConf.value here makes the icon redraw whenever the toggle flips.
    Icon(
        if (showConf.value) Icons.Filled.VisibilityOff
        else Icons.Filled.Visibility,
        "toggle",
        tint = VBrand.g400,
    )
}
