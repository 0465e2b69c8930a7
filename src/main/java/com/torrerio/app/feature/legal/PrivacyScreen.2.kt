package com.torrerio.app.feature.legal

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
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
    Column(
        Modifier
            .fillMaxSize()
            .background(Lite.bg),
    ) {
        // The hero sits outside the scrolling column, so it stays fixed while the sections scroll.
        LegalHero(tr("legal_privacy_policy"), tr("privacy_updated"), onBack)
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .readable()
                .padding(horizontal = 20.dp, vertical = 18.dp),
        ) {
            // The first section has no title. Titled sections follow in key order, s1 to s10.
            LegalSection { }
            LegalSection(tr("privacy_s1")) { }
            LegalSection(tr("privacy_s2")) { }
            LegalSection(tr("privacy_s3")) { }
            LegalSection(tr("privacy_s4")) { }
            LegalSection(tr("privacy_s5")) { }
            LegalSection(tr("privacy_s6")) { }
            LegalSection(tr("privacy_s7")) { }
            LegalSection(tr("privacy_s8")) { }
            LegalSection(tr("privacy_s9")) { }
            LegalSection(tr("privacy_s10")) { }
        }
    }
}
