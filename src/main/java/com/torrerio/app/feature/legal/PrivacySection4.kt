/*
 * Holds the retention section, exposed as lambda_5, as two LegalLi items with no lead paragraph;
 * the second item flags two runs, its label and the 30-day period.
 */
package com.torrerio.app.feature.legal

import androidx.compose.runtime.Composable

@Suppress("ktlint")
internal object PrivacySection4 {
    val content: @Composable () -> Unit = {
        LegalLi(strong("Messages" to true, " are kept while your account is active, so your conversation history stays available to you." to false))
        LegalLi(strong("Deleted accounts:" to true, " when you close your account, your data is removed within " to false, "30 days" to true, ", except records we must keep for legal purposes." to false))
    }
}
