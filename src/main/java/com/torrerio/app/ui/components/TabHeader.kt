/*
 * Paints a full-width band with the brand gradient, reaching up behind the status bar, then lays
 * the caller's content in a top-start column over a faint centered watermark.
 */
package com.torrerio.app.ui.components

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.painterResource
import androidx.compose.ui.unit.dp
import com.torrerio.app.R
import com.torrerio.app.ui.theme.Brand

/** Shared gradient page header: gradient band pinned under the status bar with a faint centered
 *  watermark, consistent padding so every tab's title sits in the same position. */
@Composable
fun TabHeader(modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    // The caller's modifier comes first; the background is drawn before statusBarsPadding, so the
    // gradient also fills the status-bar area while the children start below it.
    Box(
        modifier
            .fillMaxWidth()
            .background(Brand.headerGradient)
            .statusBarsPadding()
            .padding(top = 12.dp, bottom = 16.dp),
    ) {
        // Declared before the Column, so the watermark draws beneath the content; its null
        // description keeps it out of accessibility.
        Image(
            painter = painterResource(R.drawable.torrerio_watermark),
            contentDescription = null,
            modifier = Modifier.align(Alignment.Center).size(140.dp),
            alpha = 0.07f,
        )
        Column(Modifier.fillMaxWidth(), verticalArrangement = Arrangement.Top, horizontalAlignment = Alignment.Start) {
            // Several children stack vertically from the start edge.
            content()
        }
    }
}
