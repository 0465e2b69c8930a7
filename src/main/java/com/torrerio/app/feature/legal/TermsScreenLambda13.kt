package com.torrerio.app.feature.legal

import androidx.compose.runtime.Composable

/**
 * Renders 3.1 and 3.2 as two plain paragraphs with no emphasis.
 */
internal val TermsScreenLambda13: @Composable () -> Unit = {
    LegalP("3.1 Features of the Service may be added, changed, or removed over time, and some features may not be available in every location.")
    LegalP("3.2 We may suspend or limit the Service for maintenance, security, or reasons outside our control, such as carrier or network outages.")
}
