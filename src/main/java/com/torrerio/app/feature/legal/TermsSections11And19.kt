package com.torrerio.app.feature.legal

import androidx.compose.runtime.Composable

/**
 * A plain string paragraph with no emphasized or tagged segments.
 */
internal val termsSection19: @Composable () -> Unit = {
    LegalP("19.1 Unless otherwise indicated, these Terms and all content provided by the Company are copyright © 2024-2026 Tellvane. All rights reserved.")
}

/**
 * Escaped quotes keep the Effective Date label inside the Kotlin string literal.
 */
internal val termsSection11: @Composable () -> Unit = {
    LegalP("11.1 Company may modify these Terms by posting changes in the app or on our website; the \"Effective Date\" above will be updated. For material changes, we will notify you in the app. Your continued use of the Service after changes take effect constitutes acceptance; if you do not agree, you must stop using the Service.")
}
