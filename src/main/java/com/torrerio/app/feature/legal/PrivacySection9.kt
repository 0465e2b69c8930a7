/*
 * Holds the age-limit section of the privacy policy, exposed as lambda_10, as one plain-string
 * LegalP with no runs passed through strong.
 */
package com.torrerio.app.feature.legal

import androidx.compose.runtime.Composable

@Suppress("ktlint")
internal object PrivacySection9 {
    val content: @Composable () -> Unit = {
        LegalP("The Services are not directed to anyone under 16, and we do not knowingly collect personal information from anyone under 16. In accordance with COPPA, if we learn we have collected personal information from a child under 13, we will delete it as quickly as reasonably possible.")
    }
}
