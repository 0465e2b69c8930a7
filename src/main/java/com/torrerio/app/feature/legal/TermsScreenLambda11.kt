package com.torrerio.app.feature.legal

import androidx.compose.runtime.Composable

internal val TermsScreenLambda11: @Composable () -> Unit = {
    LegalP("19.1 Unless otherwise indicated, these Terms and all content provided by the Company are copyright © 2024-2026 Tellvane. All rights reserved.")
}
