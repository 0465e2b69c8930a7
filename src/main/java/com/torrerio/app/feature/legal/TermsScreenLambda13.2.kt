package com.torrerio.app.feature.legal

import androidx.compose.runtime.Composable

/**
 * Section 13 is a single indemnity paragraph; "13.1" is hard-coded in the text, not generated.
 */
internal val termsScreenLambda13: @Composable () -> Unit = {
    LegalP("13.1 You shall defend, indemnify, and hold harmless Company, its affiliates and each of its employees, contractors, directors, suppliers and representatives from all liabilities, claims, and expenses, including reasonable attorneys' fees, that arise from or relate to your use or misuse of, or access to, the Service, your violation of these Terms, or your infringement of any right of any person or entity.")
}
