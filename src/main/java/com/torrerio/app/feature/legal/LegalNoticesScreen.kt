/*
 * Renders a scrollable list of third-party license notices under a fixed header, ending with a
 * centred trademark line. LegalNoticesScreen stacks one NoticeCard per library group in a fixed
 * order. Each card takes a title literal and a body drawn from the private notice values at the
 * end of the file, which are composable lambdas invoked like calls.
 */
package com.torrerio.app.feature.legal

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torrerio.app.ui.components.Lite
import com.torrerio.app.ui.components.readable
import com.torrerio.app.ui.tr

/**
 * Open-source notices and third-party acknowledgements.
 */
@Composable
fun LegalNoticesScreen(onBack: () -> Unit) {
    // The hero sits in the outer column, outside the scrolling one, so it stays put while the
    // cards scroll; the inner column's fillMaxSize takes only the height left below the hero.
    Column(Modifier.fillMaxSize().background(Lite.bg)) {
        LegalHero(tr("legal_notices"), tr("legal_notices_sub"), onBack, false)
        // verticalScroll comes before padding, so the 20/18/20/30 dp insets belong to the scrolled
        // content, and the 30 dp bottom inset only shows once the user reaches the end.
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).readable()
                .padding(start = 20.dp, top = 18.dp, end = 20.dp, bottom = 30.dp),
        ) {
            // Card titles are plain literals, so they read the same in every locale. The bodies are
            // the notice paragraphs below.
            NoticeCard("Kotlin and kotlinx") { kotlinNotice() }
            NoticeCard("Android Jetpack") { jetpackNotice() }
            NoticeCard("WebRTC") { webrtcNotice() }
            NoticeCard("Opus") { opusNotice() }
            // This is the only card whose body adds more than a paragraph: two monospaced
            // addresses follow the notice text, in the order written.
            NoticeCard("Ktor and OkHttp") {
                ktorOkHttpNotice(); LegalMono("https://ktor.io"); LegalMono("https://square.github.io/okhttp")
            }
            NoticeCard("Koin and Multiplatform Settings") { koinSettingsNotice() }
            NoticeCard("Firebase") { firebaseNotice() }
            NoticeCard("Fonts") { fontsNotice() }
            // Added to the last card's 14 dp bottom padding, this gives 22 dp of space above the
            // trademark line.
            Spacer(Modifier.height(8.dp))
            // fillMaxWidth gives the text the full column width, which TextAlign.Center needs in
            // order to centre it.
            Text(tr("legal_notices_trademarks"), color = Lite.muted, fontSize = 13.sp,
                textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth(), lineHeight = 20.sp)
        }
    }
}

/** A web address in monospace under a notice. */
@Composable
private fun LegalMono(url: String) {
    // The 10 dp bottom padding keeps stacked addresses apart, such as the two under the Ktor and
    // OkHttp card.
    Text(url, Modifier.padding(bottom = 10.dp), color = Lite.muted, fontSize = 13.sp, fontFamily = FontFamily.Monospace)
}

/** A bordered card with a semibold heading and body content slot. */
@Composable
private fun NoticeCard(title: String, body: @Composable () -> Unit) {
    // Padding comes first in the chain, so the 14 dp gap between cards lies outside the clip and
    // border. Clip and border use the same 12 dp rounded shape, so the outline follows the clipped
    // corners.
    Column(
        Modifier.fillMaxWidth().padding(bottom = 14.dp)
            .clip(RoundedCornerShape(12.dp)).border(1.dp, Lite.hairline, RoundedCornerShape(12.dp)),
    ) {
        Text(title, color = Lite.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(start = 16.dp, top = 14.dp, end = 16.dp, bottom = 6.dp))
        // The body matches the title's 16 dp side padding but has only 4 dp at the bottom and none
        // on top, because the title already carries 6 dp below it.
        Column(Modifier.padding(start = 16.dp, end = 16.dp, bottom = 4.dp)) { body() }
    }
}

private val kotlinNotice: @Composable () -> Unit =
    { LegalP("Copyright © JetBrains s.r.o. and Kotlin Programming Language contributors. Licensed under the Apache License, Version 2.0.") }

private val jetpackNotice: @Composable () -> Unit =
    { LegalP("AndroidX, Jetpack Compose, Material 3 and Material Icons. Copyright © The Android Open Source Project and Google LLC. Licensed under the Apache License, Version 2.0.") }

private val webrtcNotice: @Composable () -> Unit =
    {
        LegalP("Copyright © The WebRTC project authors. Licensed under the BSD 3-Clause License. " +
                "Carries the call audio; packaged for Android by Stream (stream-webrtc-android, Apache License, Version 2.0).")
    }

/**
 * This body has two parts: a paragraph, then a disclaimer in the same muted 13 sp style as
 * LegalMono, with a 20 sp line height and 10 dp below it.
 */
private val opusNotice: @Composable () -> Unit =
    {
        LegalP("Copyright © Xiph.Org Foundation and contributors (IETF RFC 6716). Licensed under the BSD 3-Clause License. " +
                "Opus patent holders (Xiph.Org Foundation, Broadcom Corporation, Microsoft Corporation) grant royalty-free licenses for conforming implementations.")
        Text(
            "THE SOFTWARE IS PROVIDED BY THE COPYRIGHT HOLDERS AND CONTRIBUTORS \"AS IS\" AND ANY EXPRESS OR IMPLIED " +
                    "WARRANTIES ARE DISCLAIMED. IN NO EVENT SHALL THE COPYRIGHT OWNER OR CONTRIBUTORS BE LIABLE FOR ANY DIRECT, " +
                    "INDIRECT, INCIDENTAL, SPECIAL, EXEMPLARY, OR CONSEQUENTIAL DAMAGES ARISING IN ANY WAY OUT OF THE USE OF " +
                    "THIS SOFTWARE.",
            Modifier.padding(bottom = 10.dp), color = Lite.muted, fontSize = 13.sp, lineHeight = 20.sp,
        )
    }

private val ktorOkHttpNotice: @Composable () -> Unit =
    { LegalP("Ktor — Copyright © JetBrains s.r.o. and contributors. OkHttp — Copyright © Square, Inc. Both licensed under the Apache License, Version 2.0.") }

private val koinSettingsNotice: @Composable () -> Unit =
    { LegalP("Koin — Copyright © the Koin authors. Multiplatform Settings — Copyright © Morgan Hale. Both licensed under the Apache License, Version 2.0.") }

private val firebaseNotice: @Composable () -> Unit =
    { LegalP("Firebase Cloud Messaging for Android — Copyright © Google LLC. Licensed under the Apache License, Version 2.0. Used to wake the App for incoming calls.") }

private val fontsNotice: @Composable () -> Unit =
    { LegalP("DM Sans — Copyright © The DM Sans Project Authors. DM Serif Display — Copyright © Indian Type Foundry and Google LLC. Both licensed under the SIL Open Font License, Version 1.1.") }
