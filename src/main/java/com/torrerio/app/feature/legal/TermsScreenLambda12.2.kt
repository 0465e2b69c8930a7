package com.torrerio.app.feature.legal

import androidx.compose.runtime.Composable

/**
 * Section 12 paragraphs render in call order, so 12.1 through 12.3 must stay in this sequence;
 * their numbers are literal text.
 */
internal val termsScreenLambda12: @Composable () -> Unit = {
    LegalP("12.1 You may close your account at any time through the website where you manage your account. Closing your account permanently releases your Number(s).")
    LegalP("12.2 Company may suspend or terminate your access to the Service for violation of these Terms or where required by law or our carrier partners. Where practicable, we will give you notice and an opportunity to export your data.")
    LegalP("12.3 Provisions which by their nature should survive termination shall survive, including warranty disclaimers, indemnity, and limitations of liability.")
}
