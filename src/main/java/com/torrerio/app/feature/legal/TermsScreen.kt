/*
 * Renders the terms-of-use screen as a Compose column: a hero header stays fixed at the top, and a
 * scrolling body below it holds a highlighted summary box followed by twenty headed sections. The
 * only input is onBack, which is passed straight to the hero. The screen keeps no state of its own
 * apart from the remembered scroll position. Every visible string comes from a key passed to tr.
 */
package com.torrerio.app.feature.legal

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torrerio.app.feature.onboarding.ui.VBrand
import com.torrerio.app.ui.components.Lite
import com.torrerio.app.ui.components.readable
import com.torrerio.app.ui.tr

@Composable
fun TermsScreen(onBack: () -> Unit) {
    // The hero sits outside the scrolling column, so it stays in place while the sections scroll
    // beneath it.
    Column(
        Modifier
            .fillMaxSize()
            .background(Lite.bg)
    ) {
        LegalHero(
            tr("legal_terms_of_use"),
            tr("terms_effective"),
            onBack = onBack,
        )
        // Padding comes after verticalScroll, so it is applied inside the scrolled content and
        // moves with it rather than framing the viewport.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .readable()
                .padding(horizontal = 20.dp, vertical = 18.dp)
        ) {
            // Clip comes before background so the soft fill gets the rounded corners. Padding
            // comes after background so the fill also covers the padded area around the text.
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(14.dp))
                    .background(VBrand.soft)
                    .padding(horizontal = 16.dp, vertical = 14.dp)
            ) {
                Text(
                    tr("terms_short_version"),
                    color = Lite.ink,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(6.dp))
                Text(
                    tr("terms_short_body"),
                    color = Lite.iconInk,
                    fontSize = 15.sp,
                    lineHeight = 23.sp,
                )
            }
            // This 18dp gap matches the column's vertical padding, so the summary box is separated
            // from the first section as much as from the top edge.
            Spacer(Modifier.height(18.dp))

            // Section N takes its heading from terms_sN and its body from TermsSection1 or
            // termsSectionN.
            LegalSection(tr("terms_s1")) { TermsSection1.content() }
            LegalSection(tr("terms_s2")) { termsSection2() }
            LegalSection(tr("terms_s3")) { termsSection3() }
            LegalSection(tr("terms_s4")) { termsSection4() }
            LegalSection(tr("terms_s5")) { termsSection5() }
            LegalSection(tr("terms_s6")) { termsSection6() }
            LegalSection(tr("terms_s7")) { termsSection7() }
            LegalSection(tr("terms_s8")) { termsSection8() }
            LegalSection(tr("terms_s9")) { termsSection9() }
            LegalSection(tr("terms_s10")) { termsSection10() }
            LegalSection(tr("terms_s11")) { termsSection11() }
            LegalSection(tr("terms_s12")) { termsSection12() }
            LegalSection(tr("terms_s13")) { termsSection13() }
            LegalSection(tr("terms_s14")) { termsSection14() }
            LegalSection(tr("terms_s15")) { termsSection15() }
            LegalSection(tr("terms_s16")) { termsSection16() }
            LegalSection(tr("terms_s17")) { termsSection17() }
            LegalSection(tr("terms_s18")) { termsSection18() }
            LegalSection(tr("terms_s19")) { termsSection19() }
            // Section 20 is the one case with no termsSection function. Its body is a contact card
            // built from a label key, an empty list and a note key.
            LegalSection(tr("terms_s20")) {
                LegalContactCard(tr("terms_contact_label"), emptyList(), tr("terms_contact_note"))
            }
        }
    }
}
