package com.torrerio.app.feature.legal

import androidx.compose.runtime.Composable

/**
 * Renders 7.1 and 7.2 as two plain paragraphs.
 */
internal val TermsScreenLambda17: @Composable () -> Unit = {
    LegalP("7.1 You are responsible for keeping your sign-in details secure and for all activity under your account.")
    LegalP("7.2 We may suspend an account to protect you, other users, or the Service.")
}
