/*
 * Emits the service-changes section and the indemnity section, each as a composable lambda made
 * only of plain LegalP paragraphs.
 */
package com.torrerio.app.feature.legal

import androidx.compose.runtime.Composable

/**
 * 3.2 names maintenance, security and carrier outages as grounds to limit the Service.
 */
internal val termsSection3: @Composable () -> Unit = {
    LegalP("3.1 Features of the Service may be added, changed, or removed over time, and some features may not be available in every location.")
    LegalP("3.2 We may suspend or limit the Service for maintenance, security, or reasons outside our control, such as carrier or network outages.")
}

/**
 * A single long paragraph; LegalP receives it as one plain string.
 */
internal val termsSection13: @Composable () -> Unit = {
    LegalP("13.1 You shall defend, indemnify, and hold harmless Company, its affiliates and each of its employees, contractors, directors, suppliers and representatives from all liabilities, claims, and expenses, including reasonable attorneys' fees, that arise from or relate to your use or misuse of, or access to, the Service, your violation of these Terms, or your infringement of any right of any person or entity.")
}
