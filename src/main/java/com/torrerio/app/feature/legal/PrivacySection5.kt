/*
 * Holds the verification-code section, exposed as lambda_6, as one LegalP in which strong flags
 * only the middle run.
 */
package com.torrerio.app.feature.legal

import androidx.compose.runtime.Composable

@Suppress("ktlint")
internal object PrivacySection5 {
    val content: @Composable () -> Unit = {
        LegalP(strong("Verification codes (such as sign-in or signup codes) are " to false, "never written to application logs" to true, ". Codes are short-lived, used only to verify you, and are not exposed to our support staff through logging." to false))
    }
}
