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
    Column(
        Modifier
            .fillMaxSize()
            .background(Lite.bg)
    ) {
        // The hero sits outside the scrolling column, so it stays pinned while the terms scroll
        // beneath it. Column gives it its height first.
        LegalHero(
            tr("legal_terms_of_use"),
            tr("terms_effective"),
            onBack = onBack,
        )
        // Column measures its children in order without weights, so fillMaxSize here takes only
        // the height left after the hero. Padding comes after verticalScroll, so the 20/18 dp
        // inset scrolls along with the text instead of framing a fixed viewport.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .readable()
                .padding(horizontal = 20.dp, vertical = 18.dp)
        ) {
            // The clip must come before background, or the tinted box is painted with square
            // corners.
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
            // This 18 dp gap matches the column's vertical padding, so the summary box is spaced
            // from the first section as it is from the top edge.
            Spacer(Modifier.height(18.dp))

            // The sections keep the key scheme terms_sN, with suffixes _pK, _hK and _bK. Bullet
            // keys keep counting across a whole section rather than restarting under each H3. For
            // example, 2.3 starts at terms_s2_b6.
            LegalSection(tr("terms_s1")) {
                P(tr("terms_s1_p1"))
            }

            LegalSection(tr("terms_s2")) {
                // The "2.1 " style numbers are literal prefixes; only the heading text goes
                // through tr. They are not derived from the section order, so moving, adding or
                // removing an H3 or LegalSection means renumbering these by hand. The headings
                // from tr("terms_sN") carry no number here either.
                H3("2.1 " + tr("terms_s2_h1"))
                P(tr("terms_s2_p1"))

                H3("2.2 " + tr("terms_s2_h2"))
                Bullets(listOf(
                    tr("terms_s2_b1"),
                    tr("terms_s2_b2"),
                    tr("terms_s2_b3"),
                    tr("terms_s2_b4"),
                    tr("terms_s2_b5"),
                ))

                H3("2.3 " + tr("terms_s2_h3"))
                Bullets(listOf(
                    tr("terms_s2_b6"),
                    tr("terms_s2_b7"),
                ))

                H3("2.4 " + tr("terms_s2_h4"))
                Bullets(listOf(
                    tr("terms_s2_b8"),
                    tr("terms_s2_b9"),
                    tr("terms_s2_b10"),
                ))
            }

            LegalSection(tr("terms_s3")) {
                P(tr("terms_s3_p1"))
                Bullets(listOf(
                    tr("terms_s3_b1"),
                    tr("terms_s3_b2"),
                    tr("terms_s3_b3"),
                    tr("terms_s3_b4"),
                ))
            }

            LegalSection(tr("terms_s4")) {
                H3("4.1 " + tr("terms_s4_h1"))
                Bullets(listOf(
                    tr("terms_s4_b1"),
                    tr("terms_s4_b2"),
                    tr("terms_s4_b3"),
                ))
                H3("4.2 " + tr("terms_s4_h2"))
                Bullets(listOf(
                    tr("terms_s4_b4"),
                    tr("terms_s4_b5"),
                    tr("terms_s4_b6"),
                ))
            }

            // Single-paragraph sections are written inline. Their output is the same as the block
            // form.
            LegalSection(tr("terms_s5")) { P(tr("terms_s5_p1")) }

            LegalSection(tr("terms_s6")) {
                H3("6.1 " + tr("terms_s6_h1"))
                P(tr("terms_s6_p1"))
                H3("6.2 " + tr("terms_s6_h2"))
                P(tr("terms_s6_p2"))
            }

            LegalSection(tr("terms_s7")) { P(tr("terms_s7_p1")) }

            LegalSection(tr("terms_s8")) {
                H3("8.1 " + tr("terms_s8_h1"))
                P(tr("terms_s8_p1"))
            }

            LegalSection(tr("terms_s9")) {
                P(tr("terms_s9_p1"))
                Bullets(listOf(
                    tr("terms_s9_b1"),
                    tr("terms_s9_b2"),
                    tr("terms_s9_b3"),
                    tr("terms_s9_b4"),
                ))
            }

            LegalSection(tr("terms_s10")) {
                H3("10.1 " + tr("terms_s10_h1"))
                Bullets(listOf(
                    tr("terms_s10_b1"),
                    tr("terms_s10_b2"),
                    tr("terms_s10_b3"),
                    tr("terms_s10_b4"),
                ))
                H3("10.2 " + tr("terms_s10_h2"))
                P(tr("terms_s10_p1"))
            }

            LegalSection(tr("terms_s11")) {
                P(tr("terms_s11_p1"))
                Bullets(listOf(
                    tr("terms_s11_b1"),
                    tr("terms_s11_b2"),
                    tr("terms_s11_b3"),
                    tr("terms_s11_b4"),
                ))
                P(tr("terms_s11_p2"))
            }

            LegalSection(tr("terms_s12")) {
                H3("12.1 " + tr("terms_s12_h1"))
                P(tr("terms_s12_p1"))
                H3("12.2 " + tr("terms_s12_h2"))
                P(tr("terms_s12_p2"))
                Bullets(listOf(
                    tr("terms_s12_b1"),
                    tr("terms_s12_b2"),
                    tr("terms_s12_b3"),
                    tr("terms_s12_b4"),
                ))
            }

            LegalSection(tr("terms_s13")) {
                P(tr("terms_s13_p1"))
            }

            LegalSection(tr("terms_s14")) {
                H3("14.1 " + tr("terms_s14_h1"))
                P(tr("terms_s14_p1"))
                H3("14.2 " + tr("terms_s14_h2"))
                P(tr("terms_s14_p2"))
            }

            LegalSection(tr("terms_s15")) {
                P(tr("terms_s15_p1"))
            }

            LegalSection(tr("terms_s16")) {
                P(tr("terms_s16_p1"))
            }

            LegalSection(tr("terms_s17")) {
                P(tr("terms_s17_p1"))
            }

            LegalSection(tr("terms_s18")) {
                P(tr("terms_s18_p1"))
            }

            LegalSection(tr("terms_s19")) {
                P(tr("terms_s19_p1"))
            }
        }
    }
}
