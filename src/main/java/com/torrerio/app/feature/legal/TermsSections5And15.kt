/*
 * Renders the number-ownership section and the warranty-disclaimer section. Section 5 is built
 * mostly with strong, passing alternating segments whose true flags pick out key terms inside
 * sentences, so a phrase's flag must change together with its wording.
 */
package com.torrerio.app.feature.legal

import androidx.compose.runtime.Composable

/**
 * 5.1 flags two phrases: the license wording and the reference to Section 6. 5.3 flags four
 * phrases, including the three-month wait before a catalog Number can be ported out. A ported-in
 * Number has no wait, so it can leave on the day it arrives, while a catalog Number activated on
 * day 0 can leave only after three months.
 */
internal val termsSection5: @Composable () -> Unit = {
    LegalP(
        strong(
            "5.1 Any phone number we assign to you (a \"Number\") is " to false,
            "licensed for your use, not owned" to true,
            " by you. Phone numbers are a regulated public resource; you acquire a right to use the Number under these Terms, not a property right in the Number itself. A Number " to false,
            "may be reclaimed in accordance with the lifecycle policy in Section 6" to true,
            "." to false,
        ),
    )
    LegalP("5.2 Where applicable law gives you a right to port a Number to another carrier, we will honor valid porting requests, provided your account is in good standing.")
    LegalP(
        strong(
            "5.3 " to false,
            "Cooling-off period." to true,
            " A Number you " to false,
            "selected from our catalog" to true,
            " (including premium or vanity Numbers) may be ported out beginning " to false,
            "three (3) months after it was activated" to true,
            " on your account. A Number you " to false,
            "ported in" to true,
            " from another carrier may be ported out at any time. This cooling-off period does not limit your right to stop using the Service." to false,
        ),
    )
}

/**
 * A single all-caps plain paragraph; escaped quotes keep AS-IS inside the literal.
 */
internal val termsSection15: @Composable () -> Unit = {
    LegalP("THE SERVICE IS PROVIDED ON AN \"AS-IS\" BASIS, WITHOUT WARRANTIES OF ANY KIND, EITHER EXPRESS OR IMPLIED, INCLUDING, WITHOUT LIMITATION, IMPLIED WARRANTIES OF MERCHANTABILITY, FITNESS FOR A PARTICULAR PURPOSE, NON-INFRINGEMENT, OR THAT USE OF THE SERVICE WILL BE UNINTERRUPTED OR ERROR-FREE. SOME JURISDICTIONS DO NOT ALLOW LIMITATIONS ON IMPLIED WARRANTIES, AND WHERE THIS IS THE CASE THE ABOVE LIMITATIONS WILL NOT APPLY TO YOU.")
}
