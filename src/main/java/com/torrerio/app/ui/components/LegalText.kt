/*
 * Builds a styled annotated string from a translated key, replacing markdown-style link segments
 * with clickable spans whose handler is chosen by the target text, then shows it in a Text.
 */
package com.torrerio.app.ui.components

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.LinkAnnotation
import androidx.compose.ui.text.LinkInteractionListener
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLinkStyles
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.withLink
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.sp
import com.torrerio.app.feature.onboarding.ui.VBrand
import com.torrerio.app.ui.tr

/**
 * Renders a localized agreement string, turning `[label](target)` segments
 * into tappable links. A target containing "terms" (case-insensitive) calls
 * `onTerms`; any other target calls `onPrivacy`. Text outside links is
 * rendered as plain text.
 */
@Composable
fun LegalAgreementText(
    key: String,
    onTerms: () -> Unit,
    onPrivacy: () -> Unit,
    modifier: Modifier = Modifier,
    color: Color = VBrand.g500,
    fontSize: TextUnit = 13.sp,
    align: TextAlign? = null,
) {
    val raw = tr(key)
    val linkStyle = TextLinkStyles(SpanStyle(color = VBrand.blue, fontWeight = FontWeight.SemiBold))
    val text =
        buildAnnotatedString {
            // The label group excludes ']' and the target excludes ')', so neither may contain
            // those characters; e.g. "See [Terms](terms) now" gives label Terms and target terms.
            val re = Regex("""\[([^\]]+)]\(([^)]+)\)""")
            var idx = 0
            for (m in re.findAll(raw)) {
                // Copies the plain text between the previous match end and this match start.
                append(raw.substring(idx, m.range.first))
                val label = m.groupValues[1]
                val target = m.groupValues[2]
                val onClick =
                    if (target.contains("terms", ignoreCase = true)) onTerms else onPrivacy
                // Caches the listener per handler so recompositions reuse it while onClick is
                // unchanged.
                val listener = remember(onClick) { LinkInteractionListener { onClick() } }
                withLink(LinkAnnotation.Clickable(target, linkStyle, listener)) {
                    append(label)
                }
                // range.last is inclusive, so the next plain segment starts one past it; e.g. a
                // match over 4..21 resumes at 22.
                idx = m.range.last + 1
            }
            if (idx < raw.length) append(raw.substring(idx))
        }
    Text(text, color = color, fontSize = fontSize, textAlign = align, modifier = modifier)
}
