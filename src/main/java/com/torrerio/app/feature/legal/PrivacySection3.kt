/*
 * Holds the data-sharing section, exposed as lambda_4: a lead-in paragraph, two labelled list
 * items, a spacer, then a closing paragraph, all emitted in that order.
 */
package com.torrerio.app.feature.legal

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

@Suppress("ktlint")
internal object PrivacySection3 {
    val content: @Composable () -> Unit = {
        LegalP(strong("We do " to false, "not sell your personal data" to true, ". We share data only as needed to operate the Services:" to false))
        LegalLi(strong("Carrier partners" to true, " — our licensed carrier infrastructure partners, only as needed to provision numbers and (once live) route calls and messages." to false))
        LegalLi(strong("Legal requirements" to true, " — only when required by valid legal process." to false))
        Spacer(modifier = Modifier.height(8.dp))
        LegalP("Service providers are bound by agreements that prohibit secondary use of your data.")
    }
}
