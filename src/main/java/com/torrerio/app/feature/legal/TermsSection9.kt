/*
 * Renders the emergency-services section: an all-caps disclaimer paragraph, followed by a
 * paragraph built from tagged segments that points readers to the separate 911 disclaimer.
 */
package com.torrerio.app.feature.legal

import androidx.compose.runtime.Composable

/**
 * Of the three rich segments, only the middle one is tagged Seg.LINK, and the text around it is
 * Seg.PLAIN.
 */
internal val termsSection9: @Composable () -> Unit = {
    LegalP("9.1 YOU EXPRESSLY AGREE AND UNDERSTAND THAT THE SERVICE IS NOT INTENDED TO SUPPORT OR CARRY EMERGENCY CALLS OR COMMUNICATIONS TO ANY HOSPITAL, LAW ENFORCEMENT AGENCY, MEDICAL CARE UNIT OR ANY OTHER EMERGENCY OR TIME-CRITICAL SERVICE. THE SERVICE DOES NOT SUPPORT 911 DIALING. YOU MUST MAINTAIN SEPARATE TRADITIONAL WIRELESS OR WIRELINE TELEPHONE SERVICE FOR ACCESS TO EMERGENCY SERVICES.")
    LegalP(
        rich(
            "For more information, please read our " to Seg.PLAIN,
            "911 Disclaimer" to Seg.LINK,
            "." to Seg.PLAIN,
        ),
    )
}
