package com.torrerio.app.feature.legal

import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torrerio.app.ui.components.Lite

/**
 * Each paragraph is a private top-level lambda, so these names stay local to this file and can
 * repeat in other files of this package without clashing.
 */
private val p1: @Composable () -> Unit =
    { LegalP("Copyright © JetBrains s.r.o. and Kotlin Programming Language contributors. Licensed under the Apache License, Version 2.0.") }

private val p2: @Composable () -> Unit =
    { LegalP("AndroidX, Jetpack Compose, Material 3 and Material Icons. Copyright © The Android Open Source Project and Google LLC. Licensed under the Apache License, Version 2.0.") }

/**
 * This is one paragraph built from two concatenated literals. The trailing space on the first
 * literal keeps the two sentences apart.
 */
private val p3: @Composable () -> Unit =
    {
        LegalP("Copyright © The WebRTC project authors. Licensed under the BSD 3-Clause License. " +
                "Carries the call audio; packaged for Android by Stream (stream-webrtc-android, Apache License, Version 2.0).")
    }

/**
 * The disclaimer bypasses LegalP to get its own smaller, muted style. It uses 13sp text on 20sp
 * lines with 10dp below, which sets it apart from the notice above.
 */
private val p4: @Composable () -> Unit =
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

private val p5: @Composable () -> Unit =
    { LegalP("Ktor — Copyright © JetBrains s.r.o. and contributors. OkHttp — Copyright © Square, Inc. Both licensed under the Apache License, Version 2.0.") }

private val p6: @Composable () -> Unit =
    { LegalP("Koin — Copyright © the Koin authors. Multiplatform Settings — Copyright © Morgan Hale. Both licensed under the Apache License, Version 2.0.") }

private val p7: @Composable () -> Unit =
    { LegalP("Firebase Cloud Messaging for Android — Copyright © Google LLC. Licensed under the Apache License, Version 2.0. Used to wake the App for incoming calls.") }

private val p8: @Composable () -> Unit =
    { LegalP("DM Sans — Copyright © The DM Sans Project Authors. DM Serif Display — Copyright © Indian Type Foundry and Google LLC. Both licensed under the SIL Open Font License, Version 1.1.") }
