package com.torrerio.app.feature.legal

import androidx.compose.runtime.Composable

/**
 * Renders section 10.1.
 */
internal val termsSection10: @Composable () -> Unit = {
    LegalP(
        rich(
            "10.1 Our current Privacy Policy is located on our " to Seg.PLAIN,
            "Privacy Policy" to Seg.LINK,
            " page and is incorporated into these Terms." to Seg.PLAIN,
        ),
    )
}
