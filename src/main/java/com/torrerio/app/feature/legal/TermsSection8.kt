/*
 * Renders the acceptable-use section of the terms as a composable lambda: an opening paragraph,
 * six bulleted prohibited uses, a fixed 8 dp gap, then a closing paragraph. Content is emitted
 * strictly in call order, so reordering the calls reorders the screen.
 */
package com.torrerio.app.feature.legal

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

internal val termsSection8: @Composable () -> Unit = {
    LegalP("8.1 You agree to use the Service only for lawful purposes. You agree NOT to use the Service for:")
    LegalLi("Fraud, phishing, impersonation, or identity theft")
    LegalLi("Spam, robocalling, or unsolicited commercial communications")
    LegalLi("Harassment, threats, or abusive communications")
    LegalLi("Any activity that is illegal under applicable law")
    LegalLi("Reselling the Service or Numbers without our written authorization")
    LegalLi("Circumventing technical measures, probing or disrupting our systems, or reverse engineering the Service")
    Spacer(Modifier.height(8.dp))
    LegalP(
        strong(
            "8.2 Violation of this Section may result in suspension or termination of your account and " to false,
            "reclamation of your Number(s)" to true,
            ", in addition to any other remedies available to us." to false,
        ),
    )
}
