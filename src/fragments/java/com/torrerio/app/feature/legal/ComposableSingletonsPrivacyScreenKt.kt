package com.torrerio.app.feature.legal

import androidx.compose.runtime.Composable

/**
 * Each lambda_N exposes the content of one section of the policy.
 */
@Suppress("ktlint")
object `ComposableSingletons$PrivacyScreenKt` {
    /**
     * lambda_1 is the untitled opening; lambda_N is the body of section N - 1.
     */
    internal val lambda_1: @Composable () -> Unit = privacyIntro
    internal val lambda_2: @Composable () -> Unit = PrivacySection1.content
    internal val lambda_3: @Composable () -> Unit = PrivacySection2.content
    internal val lambda_4: @Composable () -> Unit = PrivacySection3.content
    internal val lambda_5: @Composable () -> Unit = PrivacySection4.content
    internal val lambda_6: @Composable () -> Unit = PrivacySection5.content
    internal val lambda_7: @Composable () -> Unit = PrivacySection6.content
    internal val lambda_8: @Composable () -> Unit = privacySection7
    internal val lambda_9: @Composable () -> Unit = privacySection8
    internal val lambda_10: @Composable () -> Unit = PrivacySection9.content
    internal val lambda_11: @Composable () -> Unit = PrivacySection10.content
}
