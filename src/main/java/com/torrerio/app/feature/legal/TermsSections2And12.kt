/*
 * Defines the eligibility section and the account-closure section as separate composable lambdas.
 * Each lambda emits numbered plain paragraphs in order, with no spacing or list items between
 * them.
 */
package com.torrerio.app.feature.legal

import androidx.compose.runtime.Composable

/**
 * Two paragraphs, 2.1 and 2.2; the minimum age shown to users is 16.
 */
internal val termsSection2: @Composable () -> Unit = {
    LegalP("2.1 The Service is available only to individuals who are at least 16 years old and able to form a binding contract. All registration information you submit must be accurate and truthful. If you are agreeing to these Terms on behalf of an organization, you represent that you are authorized to bind that organization.")
    LegalP("2.2 Company may refuse to offer the Service to any person or entity and may change its eligibility criteria at any time, consistent with applicable law.")
}

/**
 * Three paragraphs, 12.1 to 12.3. In 12.1, closing an account releases the user's Numbers, which
 * matches the reclamation wording in sections 5, 6 and 8.
 */
internal val termsSection12: @Composable () -> Unit = {
    LegalP("12.1 You may close your account at any time through the website where you manage your account. Closing your account permanently releases your Number(s).")
    LegalP("12.2 Company may suspend or terminate your access to the Service for violation of these Terms or where required by law or our carrier partners. Where practicable, we will give you notice and an opportunity to export your data.")
    LegalP("12.3 Provisions which by their nature should survive termination shall survive, including warranty disclaimers, indemnity, and limitations of liability.")
}
