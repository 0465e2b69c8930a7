package com.torrerio.app.feature.legal

import androidx.compose.runtime.Composable

/**
 * Each lambda_N exposes the content of one numbered object, but the numbers do not line up.
 */
@Suppress("ktlint")
object `ComposableSingletons$PrivacyScreenKt` {
    /**
     * lambda_10 and lambda_11 point to $2 and $3, and lambda_2 onward points to $4 onward. Find
     * content by the referenced object, not by the lambda number.
     */
    internal val lambda_1: @Composable () -> Unit = `ComposableSingletons$PrivacyScreenKt$1`.content
    internal val lambda_2: @Composable () -> Unit = `ComposableSingletons$PrivacyScreenKt$4`.content
    internal val lambda_3: @Composable () -> Unit = `ComposableSingletons$PrivacyScreenKt$5`.content
    internal val lambda_4: @Composable () -> Unit = `ComposableSingletons$PrivacyScreenKt$6`.content
    internal val lambda_5: @Composable () -> Unit = `ComposableSingletons$PrivacyScreenKt$7`.content
    internal val lambda_6: @Composable () -> Unit = `ComposableSingletons$PrivacyScreenKt$8`.content
    internal val lambda_7: @Composable () -> Unit = `ComposableSingletons$PrivacyScreenKt$9`.content
    internal val lambda_8: @Composable () -> Unit = `ComposableSingletons$PrivacyScreenKt$10`.content
    internal val lambda_9: @Composable () -> Unit = `ComposableSingletons$PrivacyScreenKt$11`.content
    internal val lambda_10: @Composable () -> Unit = `ComposableSingletons$PrivacyScreenKt$2`.content
    internal val lambda_11: @Composable () -> Unit = `ComposableSingletons$PrivacyScreenKt$3`.content
}
