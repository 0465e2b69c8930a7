package com.torrerio.app.feature.legal

import androidx.compose.runtime.Composable

/**
 * Renders 2.1 and 2.2. The minimum age of 16 is fixed text, so eligibility changes need this
 * string edited.
 */
internal val TermsScreenLambda12: @Composable () -> Unit = {
    LegalP("2.1 The Service is available only to individuals who are at least 16 years old and able to form a binding contract. All registration information you submit must be accurate and truthful. If you are agreeing to these Terms on behalf of an organization, you represent that you are authorized to bind that organization.")
    LegalP("2.2 Company may refuse to offer the Service to any person or entity and may change its eligibility criteria at any time, consistent with applicable law.")
}
