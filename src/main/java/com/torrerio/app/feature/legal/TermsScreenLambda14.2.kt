package com.torrerio.app.feature.legal

import androidx.compose.runtime.Composable

/**
 * Three paragraphs for section 14. 14.2 is split into ordered text-to-flag pairs: only
 * "Arbitration." is flagged true, and the three pieces read in order form the whole paragraph.
 */
internal val termsScreenLambda14: @Composable () -> Unit = {
    LegalP("14.1 These Terms shall be governed by the laws of the State of California, excluding its conflicts of law rules, and the United States of America.")
    LegalP(
        strong(
            "14.2 " to false,
            "Arbitration." to true,
            " Any dispute arising from or relating to these Terms shall be finally settled by binding arbitration in Los Angeles County, California, in English, under the Arbitration Rules and Procedures of Judicial Arbitration and Mediation Services, Inc. (\"JAMS\") then in effect, by one commercial arbitrator with substantial experience in commercial contract disputes. Judgment upon the award may be entered in any court having jurisdiction." to false,
        ),
    )
    LegalP("14.3 Any cause of action arising out of or related to the Service must commence within one (1) year after the cause of action arose; otherwise, it is permanently barred.")
}
