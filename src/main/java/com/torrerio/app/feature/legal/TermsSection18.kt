package com.torrerio.app.feature.legal

import androidx.compose.runtime.Composable

/**
 * Renders section 18.1.
 */
internal val termsSection18: @Composable () -> Unit = {
    LegalP("18.1 These Terms are the entire agreement between you and Company with respect to the Service and supersede all prior communications and proposals. If any provision is found unenforceable, it will be limited or eliminated to the minimum extent necessary so that the remaining Terms remain in full force and effect.")
}
