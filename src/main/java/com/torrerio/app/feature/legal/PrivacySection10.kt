/*
 * Holds the closing privacy-policy section, exposed as lambda_11, as a single plain-string LegalP
 * with no runs passed through strong.
 */
package com.torrerio.app.feature.legal

import androidx.compose.runtime.Composable

@Suppress("ktlint")
internal object PrivacySection10 {
    val content: @Composable () -> Unit = {
        LegalP("We will post any changes to this Privacy Policy on this page and update the \"Last updated\" date above. For material changes, we will notify you in the app or by email. Your continued use of the Services after changes take effect means you accept them.")
    }
}
