/*
 * Defines the account-security section and the app-store section as two composable lambdas of
 * plain paragraphs, each emitted in the order written.
 */
package com.torrerio.app.feature.legal

import androidx.compose.runtime.Composable

/**
 * Two short paragraphs, 7.1 and 7.2. Paragraph 7.2 gives security as a ground for suspension,
 * alongside the termination grounds in 12.2.
 */
internal val termsSection7: @Composable () -> Unit = {
    LegalP("7.1 You are responsible for keeping your sign-in details secure and for all activity under your account.")
    LegalP("7.2 We may suspend an account to protect you, other users, or the Service.")
}

/**
 * 17.1 and 17.2 use parallel wording for the two app stores; only 17.2 adds a duty to follow that
 * store's own terms.
 */
internal val termsSection17: @Composable () -> Unit = {
    LegalP("17.1 If you use the Service via an application from the Apple, Inc. (\"Apple\") App Store, you acknowledge that these Terms are concluded between you and Company only, and not with Apple, and that Apple is not responsible for the application or its content and has no obligation to furnish any maintenance or support services with respect to it.")
    LegalP("17.2 If you use the Service via an application from Google Play, you acknowledge that these Terms are concluded between you and Company only, and not with Google LLC (\"Google\"), and that Google is not responsible for the application or its content and has no obligation to furnish any maintenance or support services with respect to it. Your use of the application must also comply with the Google Play Terms of Service.")
}
