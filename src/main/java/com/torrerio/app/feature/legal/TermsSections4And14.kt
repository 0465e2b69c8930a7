/*
 * Renders the service-description section and the governing-law section. Each lambda mixes plain
 * string paragraphs with paragraphs built two ways: strong takes text segments paired with Boolean
 * flags, and rich takes segments paired with Seg tags. Segments are listed in reading order, so
 * each paragraph's numbered prefix is its own first segment.
 */
package com.torrerio.app.feature.legal

import androidx.compose.runtime.Composable

/**
 * 4.2 flags only its heading phrase true. 4.3 tags only the 911 Disclaimer phrase as Seg.LINK and
 * refers to Section 9 by number, so renumbering that section means editing this text.
 */
internal val termsSection4: @Composable () -> Unit = {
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

/**
 * 14.2 follows the same pattern as 4.2, with only the Arbitration heading flagged true; 14.1 and
 * 14.3 are plain strings.
 */
internal val termsSection14: @Composable () -> Unit = {
    LegalP("14.1 These Terms shall be governed by the laws of the State of California, excluding its conflicts of law rules, and the United States of America.")
    LegalP(
        strong(
            "14.2 " to false,
            "Arbitration." to true,
            " Any dispute arising from or relating to these Terms shall be finally settled by binding arbitration in Los Angeles County, California, in English, under the Arbitration Rules and Procedures of Judicial Arbitration and Mediation Services, Inc. (\"JAMS\") then in effect, by one commercial arbitrator with substantial experience in commercial contract disputes. Judgment upon the award may be entered in any court having jurisdiction." to false,
        ),
    )
    LegalP("14.3 Any cause of action arising out of or related to the Service must commence within one (1) year after the cause of action arose; otherwise, it is permanently barred.")
}
