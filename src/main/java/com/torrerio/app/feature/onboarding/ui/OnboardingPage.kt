/*
 * Shared layout for the onboarding and purchase screens. OnboardingPage lays caller content out in
 * a full-screen column that scrolls, keeps clear of the status bar and the keyboard, and spaces
 * its children 14dp apart. LinkLine sets a grey sentence and a blue tappable phrase side by side.
 */
package com.torrerio.app.feature.onboarding.ui

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.torrerio.app.ui.components.pageBg
import com.torrerio.app.ui.components.readable

/** The scrolling page the sign-in, sign-up and purchase screens sit on. */
@Composable
fun OnboardingPage(content: @Composable ColumnScope.() -> Unit) {
    // Modifier order matters here. pageBg comes before the inset paddings, so it is laid out over
    // the whole screen. verticalScroll follows imePadding, so the content scrolls inside the area
    // above the keyboard. The 24dp/20dp padding comes last, so it sits inside the scrolled content
    // and scrolls with it.
    Column(
        Modifier
            .fillMaxSize()
            .pageBg()
            .statusBarsPadding()
            .imePadding()
            .verticalScroll(rememberScrollState())
            .readable()
            .padding(horizontal = 24.dp, vertical = 20.dp),
        verticalArrangement = Arrangement.spacedBy(14.dp),
        content = content,
    )
}

/** Plain text followed by a tappable link, e.g. "New to TorreRio? " + "Create account". */
@Composable
fun LinkLine(text: String, link: String, onClick: () -> Unit) {
    Row {
        Text(text, color = VBrand.g500, fontSize = 13.sp)
        // Only this second Text is clickable; tapping the plain text before it does nothing.
        Text(link, Modifier.clickable(onClick = onClick), color = VBrand.blue, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
    }
}
