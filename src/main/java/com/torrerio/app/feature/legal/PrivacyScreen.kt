/*
 * Renders the privacy policy as a fixed header over a scrolling column of sections. PrivacyScreen
 * calls LegalSection once for an untitled intro and then once for each title from s1 to s11.
 * Bodies come from PrivacySectionN objects or from the private lambdas below, which hold the intro
 * and sections 7 and 8; section 11 is a contact card.
 */
package com.torrerio.app.feature.legal

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.torrerio.app.ui.components.Lite
import com.torrerio.app.ui.components.readable
import com.torrerio.app.ui.tr

@Composable
fun PrivacyScreen(onBack: () -> Unit) {
    // Same layout as the notices screen: the header stays out of the scrolling column, so only the
    // sections move.
    Column(
        Modifier
            .fillMaxSize()
            .background(Lite.bg),
    ) {
        // Called with three arguments, leaving out the fourth that the notices screen passes as
        // false.
        LegalHero(tr("legal_privacy_policy"), tr("privacy_updated"), onBack)
        // Because padding follows verticalScroll, the 18 dp vertical insets scroll with the
        // sections instead of staying fixed at the edges.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .readable()
                .padding(horizontal = 20.dp, vertical = 18.dp),
        ) {
            // The first section has no title. Titled sections follow in key order, s1 to s11; the
            // body of section N is PrivacySectionN or privacySectionN.
            LegalSection { privacyIntro() }
            LegalSection(tr("privacy_s1")) { PrivacySection1.content() }
            LegalSection(tr("privacy_s2")) { PrivacySection2.content() }
            LegalSection(tr("privacy_s3")) { PrivacySection3.content() }
            LegalSection(tr("privacy_s4")) { PrivacySection4.content() }
            LegalSection(tr("privacy_s5")) { PrivacySection5.content() }
            LegalSection(tr("privacy_s6")) { PrivacySection6.content() }
            LegalSection(tr("privacy_s7")) { privacySection7() }
            LegalSection(tr("privacy_s8")) { privacySection8() }
            LegalSection(tr("privacy_s9")) { PrivacySection9.content() }
            LegalSection(tr("privacy_s10")) { PrivacySection10.content() }
            // Section 11 has no paragraph; its whole body is a contact card built from two keyed
            // strings and an empty list.
            LegalSection(tr("privacy_s11")) {
                LegalContactCard(tr("privacy_contact_label"), emptyList(), tr("privacy_contact_note"))
            }
        }
    }
}

/**
 * The intro sentence is split into pairs wherever the Seg style changes, and read in order the
 * runs form one sentence. Each run's leading and trailing spaces must therefore be kept. The long
 * PLAIN run is joined with + into a single pair.
 */
private val privacyIntro: @Composable () -> Unit =
    {
        LegalP(rich(
            "This Privacy Policy describes how " to Seg.PLAIN,
            "Corvane" to Seg.BOLD,
            " (\"Corvane,\" \"we,\" or \"us\") collects, uses, and shares your personal " +
                    "information when you use the Corvane app, the corvane.example website, and related services (the " +
                    "\"Services\"). Your use of the Services is also subject to our " to Seg.PLAIN,
            "Terms of Use" to Seg.LINK, "." to Seg.PLAIN,
        ))
    }

/**
 * The body is a fixed literal, while the section title above comes from a key through tr.
 */
private val privacySection7: @Composable () -> Unit =
    {
        LegalP("We use industry-standard technical and organizational measures, including encryption " +
                "in transit, to protect your information. No system is perfectly secure, and we cannot guarantee " +
                "absolute security; please use a strong, unique password.")
    }

/**
 * Each strong call pairs the leading word with true and the rest of the item with false. The 8 dp
 * Spacer separates the three list items from the closing paragraph.
 */
private val privacySection8: @Composable () -> Unit =
    {
        LegalP("You can:")
        LegalLi(strong("Export" to true, " — request a copy of your data through the website where you manage your account." to false))
        LegalLi(strong("Delete" to true, " — request deletion of your account through the website where you manage your account. Deletion follows the retention rules in Section 4." to false))
        LegalLi(strong("Correct" to true, " — update your account information in the app, or ask us for help." to false))
        Spacer(Modifier.height(8.dp))
        LegalP("California residents may exercise rights under the CCPA/CPRA (to know, delete, and opt out " +
                "of sale — noting we do not sell personal data) through the website where you manage your account. We will " +
                "not discriminate against you for exercising your rights.")
    }
