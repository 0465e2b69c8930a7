/*
 * Draws the dialer's backspace icon, mirrored for right-to-left layouts, with "Delete" as its
 * screen-reader label.
 */
package com.torrerio.app.feature.dialer

import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Backspace
import androidx.compose.material3.Icon
import androidx.compose.runtime.Composable

@Composable
fun DialerDeleteIcon() {
    Icon(Icons.AutoMirrored.Filled.Backspace, contentDescription = "Delete")
}
