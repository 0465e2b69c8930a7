/*
 * Renders the number-lifecycle section and the liability-limit section. Section 6 emits an intro
 * paragraph, three bulleted rules built with strong, an 8 dp Spacer and a closing paragraph. This
 * is the same list, gap, paragraph layout used in Section 8, and the Spacer separates the last
 * bullet from the closing paragraph.
 */
package com.torrerio.app.feature.legal

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/**
 * Each bullet flags its label and its time limits true. The limits combine as follows: a Number
 * idle for more than 90 days can be flagged, and the notice then gives 30 more days, so more than
 * 120 days pass from last activity before reclamation. Separately, a selection hold lasts 15
 * minutes.
 */
internal val termsSection6: @Composable () -> Unit = {
    LegalP("The following rules govern how Numbers are reserved, kept, and reclaimed:")
    LegalLi(
        strong(
            "Reservation:" to true,
            " when you start selecting a Number, it is held for you for " to false,
            "15 minutes" to true,
            ". If you do not complete the assignment within that window, the hold is released." to false,
        ),
    )
    LegalLi(
        strong(
            "Inactivity:" to true,
            " a Number with no activity for more than " to false,
            "90 days" to true,
            " may be reclaimed. Before reclaiming, we will send a notice to your account email and give you " to false,
            "30 days" to true,
            " to keep the Number by using it or contacting us." to false,
        ),
    )
    LegalLi(
        strong(
            "Quarantine:" to true,
            " reclaimed Numbers enter a quarantine period and are " to false,
            "not immediately resold or reassigned" to true,
            "." to false,
        ),
    )
    Spacer(Modifier.height(8.dp))
    LegalP(
        "We will not reclaim numbers that you ported in to the Service, except for violation of these Terms or as required by law or by our carrier partners.",
    )
}

/**
 * A single all-caps plain paragraph with no strong or rich segments.
 */
internal val termsSection16: @Composable () -> Unit = {
    LegalP("TO THE FULLEST EXTENT PERMITTED BY LAW, EXAMPLECO SHALL NOT BE LIABLE FOR ANY INDIRECT, INCIDENTAL, SPECIAL, CONSEQUENTIAL, OR PUNITIVE DAMAGES, INCLUDING LOST PROFITS, ARISING OUT OF OR RELATING TO YOUR USE OF THE SERVICE, EVEN IF EXAMPLECO HAS BEEN ADVISED OF THE POSSIBILITY OF SUCH DAMAGES.")
}
