package com.torrerio.app.feature.legal

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.torrerio.app.ui.components.Lite
import com.torrerio.app.ui.components.readable
import com.torrerio.app.ui.tr

/**
 * Open-source notices and third-party acknowledgements.
 */
@Composable
fun LegalNoticesScreen(onBack: () -> Unit) {
    Column(Modifier.fillMaxSize().background(Lite.bg)) {
        LegalHero(tr("legal_notices"), tr("legal_notices_sub"), onBack, false)
        Column(
            Modifier.fillMaxSize().verticalScroll(rememberScrollState()).readable()
                .padding(start = 20.dp, top = 18.dp, end = 20.dp, bottom = 30.dp),
        ) {
            // Card titles are plain literals, so they read the same in every locale. Only the
            // bodies go through tr.
            NoticeCard("Kotlin and kotlinx") { LegalParagraph(tr("notice_kotlin")) }
            NoticeCard("Android Jetpack") {
                LegalParagraph(tr("notice_androidx")); BulletList(tr("notice_androidx_items"))
            }
            NoticeCard("WebRTC") { LegalParagraph(tr("notice_webrtc")) }
            NoticeCard("Opus") { LegalParagraph(tr("notice_opus")) }
            NoticeCard("Ktor and OkHttp") {
                LegalParagraph(tr("notice_ktor")); LegalMono("https://ktor.io")
                LegalParagraph(tr("notice_okhttp")); LegalMono("https://square.github.io/okhttp")
            }
            NoticeCard("Koin and Multiplatform Settings") { LegalParagraph(tr("notice_koin")) }
            NoticeCard("Firebase") { LegalParagraph(tr("notice_firebase")) }
            NoticeCard("Fonts") { LegalParagraph(tr("notice_fonts")) }
            // Added to the last card's 14dp bottom padding, this gives a 22dp gap above the
            // trademark line.
            Spacer(Modifier.height(8.dp))
            Text(tr("legal_notices_trademarks"), color = Lite.muted, fontSize = 13.sp,
                textAlign = TextAlign.Center, modifier = Modifier.fillMaxWidth(), lineHeight = 20.sp)
        }
    }
}

/** A bordered card with a semibold heading and body content slot. */
@Composable
private fun NoticeCard(title: String, body: @Composable () -> Unit) {
    // The bottom padding comes before clip and border, so the 14dp gap between cards lies outside
    // the rounded outline. Moving it after the border would put the gap inside the card.
    Column(
        Modifier.fillMaxWidth().padding(bottom = 14.dp)
            .clip(RoundedCornerShape(12.dp)).border(1.dp, Lite.hairline, RoundedCornerShape(12.dp)),
    ) {
        // The title carries its own top and side insets, while the body column below adds only 4dp
        // at the bottom.
        Text(title, color = Lite.ink, fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
            modifier = Modifier.padding(start = 16.dp, top = 14.dp, end = 16.dp, bottom = 6.dp))
        Column(Modifier.padding(start = 16.dp, end = 16.dp, bottom = 4.dp)) { body() }
    }
}
