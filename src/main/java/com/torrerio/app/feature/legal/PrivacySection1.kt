/*
 * Holds the first numbered section of the privacy policy as a composable lambda, which
 * ComposableSingletons$PrivacyScreenKt exposes as lambda_2. A single LegalP lead-in comes first,
 * then six LegalLi items, emitted in source order each time the lambda is invoked.
 */
package com.torrerio.app.feature.legal

import androidx.compose.runtime.Composable

@Suppress("ktlint")
internal object PrivacySection1 {
    /**
     * Every item passes strong a label Pair flagged true, then a description Pair flagged false,
     * so any new item should keep that two-Pair shape to match the rest.
     */
    val content: @Composable () -> Unit = {
        LegalP("We collect and store only what we need to run the Services:")
        LegalLi(strong("Account information" to true, " — your email address and name, used to create and secure your account." to false))
        LegalLi(strong("Contacts you add" to true, " — names and phone numbers you choose to save in the in-app address book. We do not upload your device's contact list without your action." to false))
        LegalLi(strong("Messages" to true, " — once SMS launches, message metadata (sender, recipient, timestamps) and message content, stored so we can deliver and display your messages." to false))
        LegalLi(strong("Call records" to true, " — call metadata (numbers, duration, timestamps). Apart from voicemail, we do not record call audio." to false))
        LegalLi(strong("Voicemail & greetings" to true, " — voicemail messages left by callers are recorded and stored so you can play them back, and you can delete them at any time. If you create a custom voice greeting, we store the greeting text and generated audio." to false))
        LegalLi(strong("IP address & device information" to true, " — IP address, device type, OS version, app version, and push notification tokens (delivered via Google Firebase Cloud Messaging), used for security, fraud prevention, notifications, and troubleshooting." to false))
    }
}
