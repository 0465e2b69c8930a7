/*
 * Renders a scrollable about page: a back button, a gradient logo tile with the app name and
 * version, a white card holding a localized description, a card of five tappable rows, and a
 * centered footer. The screen triggers no navigation or side effects itself; each tap is handed to
 * a callback from the caller, and the only state it remembers is the scroll position. Rows are
 * drawn by the private AboutRow helper, which can add a thin separator beneath a row.
 */
package com.torrerio.app.feature.legal

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material.icons.filled.Phone
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torrerio.app.feature.onboarding.ui.BackButton
import com.torrerio.app.feature.onboarding.ui.VBrand
import com.torrerio.app.ui.tr
import com.torrerio.app.ui.components.appVersionName

/**
 * About screen: shows app version, description and legal links.
 */
@Composable
fun AboutScreen(
    onBack: () -> Unit,
    onRate: () -> Unit,
    on911: () -> Unit,
    onPrivacy: () -> Unit,
    onTerms: () -> Unit,
    onLegalNotices: () -> Unit,
) {
    // The outer column paints the page color and applies the status bar inset, and the inner
    // column scrolls. Because the inset sits outside the scroll, content scrolls under a fixed top
    // gap instead of sliding behind the status bar.
    Column(Modifier.fillMaxSize().background(VBrand.g50).statusBarsPadding()) {
        Column(Modifier.fillMaxSize().verticalScroll(rememberScrollState())) {
            Box(Modifier.fillMaxWidth().padding(start = 16.dp, top = 8.dp)) { BackButton(onBack) }

            // Logo
            Column(
                Modifier.fillMaxWidth().padding(top = 20.dp, bottom = 20.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // Clip runs before background, so the gradient fills only the rounded 72dp square.
                // The icon passes a null content description, so accessibility services skip it as
                // decoration.
                Box(
                    Modifier.size(72.dp).clip(RoundedCornerShape(18.dp))
                        .background(Brush.linearGradient(listOf(Color(0xFF38BDF8), VBrand.blue))),
                    contentAlignment = Alignment.Center,
                ) { Icon(Icons.Filled.Phone, null, Modifier.size(36.dp), tint = Color.White) }
                Spacer(Modifier.height(14.dp))
                Text("Acmephone", color = VBrand.g900, fontSize = 21.sp, fontWeight = FontWeight.Bold)
                Spacer(Modifier.height(2.dp))
                // The localized template is expected to hold a "{v}" placeholder, which is swapped
                // for the version name read from the current context. If a translation lacks the
                // placeholder, the template shows unchanged.
                Text(tr("settings_version").replace("{v}", appVersionName(LocalContext.current)), color = VBrand.g400, fontSize = 12.5.sp, fontWeight = FontWeight.SemiBold)
            }

            // About paragraph
            Column(
                Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 12.dp)
                    .clip(RoundedCornerShape(18.dp)).background(Color.White).padding(16.dp)
            ) {
                Text(
                    tr("about_desc1"),
                    color = VBrand.g700, fontSize = 12.8.sp, lineHeight = 21.sp,
                )
            }

            // Rows
            Column(Modifier.fillMaxWidth().padding(horizontal = 16.dp).padding(bottom = 12.dp).clip(RoundedCornerShape(18.dp)).background(Color.White)) {
                // Every row but the last passes divider = true, so separators fall only between
                // rows and none sits under the card's bottom edge.
                AboutRow(tr("about_rate"), onRate, divider = true)
                AboutRow(tr("legal_911_disclaimer"), on911, divider = true)
                AboutRow(tr("legal_privacy_policy"), onPrivacy, divider = true)
                AboutRow(tr("legal_terms_of_use"), onTerms, divider = true)
                AboutRow(tr("legal_notices"), onLegalNotices)
            }

            // The footer strings are literals rather than tr() lookups, so they read the same in
            // every language.
            Column(Modifier.fillMaxWidth().padding(top = 28.dp, bottom = 24.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text("Powered by Examplesoft Inc.", color = VBrand.g500, fontSize = 12.sp)
                Spacer(Modifier.height(4.dp))
                Text("© 2026 Acmephone", color = VBrand.g500, fontSize = 11.sp)
            }
        }
    }
}

@Composable
private fun AboutRow(text: String, onClick: () -> Unit, divider: Boolean = false) {
    Column {
        // Clickable is applied before padding, so the ripple and touch target cover the full
        // padded row, not just the text.
        Row(
            Modifier.fillMaxWidth().clickable(onClick = onClick).padding(horizontal = 16.dp, vertical = 13.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1f gives the label all width left after the 16dp arrow, which keeps the arrow
            // at the right edge and lets long labels wrap.
            Text(text, Modifier.weight(1f), color = VBrand.g900, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, Modifier.size(16.dp), tint = VBrand.g300)
        }
        // The 1dp divider uses the page background color, so inside the white card it reads as a
        // thin gap between rows.
        if (divider) Box(Modifier.fillMaxWidth().height(1.dp).background(VBrand.g50))
    }
}
