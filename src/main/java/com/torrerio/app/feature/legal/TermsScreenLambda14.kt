package com.torrerio.app.feature.legal

import androidx.compose.runtime.Composable

/**
 * Renders 4.1 to 4.3. Segments join in order, so spacing lives inside the strings: "4.2 " ends
 * with a space. Only the 911 Disclaimer segment is tagged Seg.LINK, and 4.3 cites Section 9 by
 * number.
 */
internal val TermsScreenLambda14: @Composable () -> Unit = {
    LegalP("4.1 The Service lets you use a US phone number in the app for calls and texts. Some features may roll out over time.")
    LegalP(
        strong(
            "4.2 " to false,
            "No third-party platform guarantee." to true,
            " We do not guarantee that any third-party platform or institution — including, without limitation, WeChat, WhatsApp, banks, or any other app or service — will accept, verify, or continue to accept a Tellvane number. Third-party platforms apply their own rules, which change without notice and are outside our control. We also cannot guarantee recovery of any third-party account tied to your number." to false,
        ),
    )
    LegalP(
        rich(
            "4.3 The Service is not a replacement for your primary telephone service and does not support emergency calling. See Section 9 (No Emergency Services) and our " to Seg.PLAIN,
            "911 Disclaimer" to Seg.LINK,
            "." to Seg.PLAIN,
        ),
    )
}
