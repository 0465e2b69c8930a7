package com.torrerio.app.feature.legal

import androidx.compose.runtime.Composable

/**
 * Despite the suffix 2, this lambda renders section 10.1.
 */
internal val TermsScreenLambda2: @Composable () -> Unit = {
    LegalP(
        rich(
            "10.1 Our current Privacy Policy is located on our " to Seg.PLAIN,
            "Privacy Policy" to Seg.LINK,
            " page and is incorporated into these Terms." to Seg.PLAIN,
        ),
    )
}
