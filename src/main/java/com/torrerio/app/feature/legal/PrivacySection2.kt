/*
 * Holds the data-location section, exposed as lambda_3, as one LegalP whose strong call flags only
 * the middle run, the country name.
 */
package com.torrerio.app.feature.legal

import androidx.compose.runtime.Composable

@Suppress("ktlint")
internal object PrivacySection2 {
    val content: @Composable () -> Unit = {
        LegalP(strong("Your data is stored on servers located in the " to false, "United States" to true, ". If you use the Services from outside the US, you acknowledge that your information will be transferred to and processed in the United States." to false))
    }
}
