/*
 * Holds the opening section of the terms of use as three LegalP paragraphs, numbered 1.1 to 1.3 in
 * their own text and emitted in that order; ComposableSingletons$PrivacyScreenKt does not
 * reference it.
 */
package com.torrerio.app.feature.legal

import androidx.compose.runtime.Composable

@Suppress("ktlint")
internal object TermsSection1 {
    val content: @Composable () -> Unit = {
        LegalP(strong("1.1 The Nimbuscall service, including the Nimbuscall mobile application, the website nimbuscall.example, and any related features or content (collectively, the \"Service\"), is operated by " to false, "Nimbuscall" to true, " (\"Nimbuscall,\" \"Company,\" \"we,\" or \"us\")." to false))
        LegalP("1.2 Please read these Terms of Use (\"Terms\") carefully before using the Service. By creating an account or using the Service in any manner, you agree to be legally bound by these Terms. If you do not agree, do not use the Service.")
        LegalP("1.3 The Service is intended for use primarily in the United States, and primarily United States phone numbers are available through the Service. Parts of the Service may not be available in all locations.")
    }
}
