/*
 * Renders a scrollable legal notice page: a top bar with a back action, a highlighted callout of
 * two paragraphs, a plain paragraph, and a closing sentence with two tappable link spans. Every
 * visible string comes from a tr key lookup, so the wording is not in this code. The only state
 * kept is the scroll position, and navigation goes through the three callbacks passed in.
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
import androidx.compose.foundation.text.ClickableText
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torrerio.app.feature.onboarding.ui.VBrand
import com.torrerio.app.ui.components.Lite
import com.torrerio.app.ui.components.LiteTopBar
import com.torrerio.app.ui.components.readable
import com.torrerio.app.ui.tr

@Composable
fun E911Screen(onBack: () -> Unit, onTerms: () -> Unit, onPrivacy: () -> Unit) {
    Column(Modifier.fillMaxSize().background(Lite.bg)) {
        LiteTopBar(onBack, tr("e911_title"))
        // The top bar sits outside this scrolling column, so it stays fixed while the body scrolls
        // beneath it.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .readable()
                .padding(start = 20.dp, end = 20.dp, top = 8.dp, bottom = 30.dp),
        ) {
            // Highlighted callout
            Column(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color(0xFFFEF3C7))
                    .padding(16.dp),
            ) {
                // The callout text and background use fixed hex colours rather than Lite values,
                // so they do not follow the rest of the page's palette.
                Text(
                    tr("e911_p1"), color = Color(0xFF92400E), fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold, lineHeight = 23.sp,
                )
                Spacer(Modifier.height(10.dp))
                Text(
                    tr("e911_p2"), color = Color(0xFF92400E), fontSize = 15.sp,
                    lineHeight = 23.sp,
                )
            }
            Spacer(Modifier.height(16.dp))
            Text(tr("e911_p3"), color = Lite.iconInk, fontSize = 15.sp, lineHeight = 24.sp)
            Spacer(Modifier.height(14.dp))
            // The closing sentence is built as pre, terms link, mid, privacy link, suffix; that
            // order is fixed here, so the translated pieces must read correctly in that order.
            val linkStyle = SpanStyle(color = VBrand.blue)
            val preT = tr("e911_final_pre")
            val midT = tr("e911_final_mid")
            val sufT = tr("e911_final_suf")
            val termsT = tr("e911_terms_link")
            val privacyT = tr("e911_privacy_link")
            val ann = buildAnnotatedString {
                append(preT)
                // Each annotation covers exactly the link text appended before the matching pop(),
                // and the click handler finds it by its tag.
                pushStringAnnotation("terms", "terms")
                withStyle(linkStyle) { append(termsT) }
                pop()
                append(midT)
                pushStringAnnotation("privacy", "privacy")
                withStyle(linkStyle) { append(privacyT) }
                pop()
                append(sufT)
            }
            // A tap is checked against the annotations at that character offset: terms first, then
            // privacy, and plain text matches neither and does nothing. For example, if preT is 10
            // characters long, offsets from 10 up to 9 plus the length of termsT call onTerms.
            ClickableText(
                text = ann,
                style = TextStyle(color = Lite.iconInk, fontSize = 15.sp, lineHeight = 24.sp),
                onClick = { pos ->
                    ann.getStringAnnotations("terms", pos, pos).firstOrNull()?.let { onTerms() }
                        ?: ann.getStringAnnotations("privacy", pos, pos).firstOrNull()?.let { onPrivacy() }
                },
            )
        }
    }
}
