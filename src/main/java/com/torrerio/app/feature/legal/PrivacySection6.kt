/*
 * Holds the third-party-services section, exposed as lambda_7, as a single LegalP built from five
 * strong runs that alternate unflagged and flagged, so the two provider names are the only flagged
 * runs.
 */
package com.torrerio.app.feature.legal

import androidx.compose.runtime.Composable

@Suppress("ktlint")
internal object PrivacySection6 {
    val content: @Composable () -> Unit = {
        LegalP(strong("At signup, we use " to false, "ipapi.co" to true, " to detect your country from your IP address (for example, to show the correct region defaults). Your IP address is sent to ipapi.co for this lookup; see ipapi.co's privacy policy for its practices. If you create a custom voice greeting, the greeting text you write is sent to our text-to-speech provider (" to false, "ElevenLabs" to true, ") solely to generate the audio; it is not used for any other purpose. We do not use third-party advertising or tracking SDKs in the app." to false))
    }
}
