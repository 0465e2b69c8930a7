/*
 * Builds the shared Compose pieces that legal pages are made from: a header with back navigation,
 * titled sections, body paragraphs, bullet items and a contact card. It also has two helpers that
 * turn tagged string segments into styled AnnotatedString values. Pages put paragraphs and bullets
 * inside LegalSection, which draws the caller's content lambda under an optional heading.
 * Paragraph and bullet text use the same body style, 15sp on 24sp lines, so plain and annotated
 * content line up. No state is kept; everything comes from the arguments on each composition.
 */
package com.torrerio.app.feature.legal

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torrerio.app.feature.onboarding.ui.VBrand
import com.torrerio.app.ui.components.Hairline
import com.torrerio.app.ui.components.Lite
import com.torrerio.app.ui.components.LiteTopBar
import com.torrerio.app.ui.components.readable
import com.torrerio.app.ui.tr

// Shared layout primitives for the legal pages: header, sections, paragraphs,
// bullets and the contact card. Pure UI composition only — no logic.
@Composable
internal fun LegalHero(
    title: String,
    updated: String,
    onBack: () -> Unit,
    showEnglishNote: Boolean = true,
) {
    // The top bar and hairline sit outside the readable-width column, while the date and note go
    // inside it with their own padding.
    Column(Modifier.fillMaxWidth().background(Lite.bg)) {
        LiteTopBar(onBack, title)
        Column(
            Modifier
                .readable()
                .padding(start = 20.dp, top = 4.dp, end = 20.dp, bottom = 12.dp),
        ) {
            Text(updated, color = Lite.muted, fontSize = 13.sp)
            // When showEnglishNote is false the note is empty, so the blank check below skips both
            // the spacer and the text; a blank lookup result is skipped the same way.
            val note = if (showEnglishNote) tr("legal_english_note") else ""
            if (note.isNotBlank()) {
                Spacer(Modifier.height(4.dp))
                Text(
                    note,
                    color = Lite.label,
                    fontSize = 13.sp,
                )
            }
        }
        // Drawn after the inner column, so the divider is not limited by its readable width or
        // padding.
        Hairline()
    }
}

@Composable
internal fun LegalSection(
    title: String? = null,
    content: @Composable () -> Unit,
) {
    Column(Modifier.fillMaxWidth().padding(bottom = 24.dp)) {
        // A null title draws no heading, so the content starts at the top of the section.
        title?.let {
            Text(
                it,
                modifier = Modifier.fillMaxWidth().padding(bottom = 10.dp),
                color = Lite.ink,
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
            )
        }
        content()
    }
}

@Composable
internal fun LegalP(text: String, modifier: Modifier = Modifier) {
    // The caller's modifier comes first, so anything it adds applies outside the full-width fill
    // and the 10dp bottom gap.
    Text(
        text,
        modifier = modifier.fillMaxWidth().padding(bottom = 10.dp),
        color = Lite.iconInk,
        fontSize = 15.sp,
        lineHeight = 24.sp,
    )
}

@Composable
internal fun LegalP(text: AnnotatedString, modifier: Modifier = Modifier) {
    // Same styling as the String overload, so spans from strong or rich override colour and weight
    // only where they set them.
    Text(
        text,
        modifier = modifier.fillMaxWidth().padding(bottom = 10.dp),
        color = Lite.iconInk,
        fontSize = 15.sp,
        lineHeight = 24.sp,
    )
}

@Composable
internal fun LegalLi(text: AnnotatedString) {
    Row(Modifier.fillMaxWidth().padding(bottom = 4.dp)) {
        // The fixed 16dp bullet column keeps wrapped lines of the item to the right of the bullet
        // instead of under it.
        Text(
            "•",
            modifier = Modifier.width(16.dp),
            color = VBrand.blue,
            fontSize = 15.sp,
            lineHeight = 24.sp,
        )
        Text(
            text,
            color = Lite.iconInk,
            fontSize = 15.sp,
            lineHeight = 24.sp,
        )
    }
}

/**
 * Wrapping the text in an AnnotatedString sends plain items through the same Row layout.
 */
@Composable
internal fun LegalLi(text: String) = LegalLi(AnnotatedString(text))

// Parts flagged true are rendered bold in the dark brand colour.
internal fun strong(vararg parts: Pair<String, Boolean>) = buildAnnotatedString {
    // Segments are appended in argument order; a false flag appends the text in the surrounding
    // Text colour.
    parts.forEach { (t, bold) ->
        if (bold) withStyle(SpanStyle(color = VBrand.g900, fontWeight = FontWeight.Bold)) { append(t) } else append(t)
    }
}

// Mixed-style segments: some spans bold-ink, some blue-link, some plain.
internal fun rich(vararg parts: Pair<String, Seg>) = buildAnnotatedString {
    parts.forEach { (t, kind) ->
        when (kind) {
            Seg.PLAIN -> append(t)
            Seg.BOLD -> withStyle(SpanStyle(color = VBrand.g900, fontWeight = FontWeight.Bold)) { append(t) }
            // LINK only recolours the span; no click handling or URL annotation is attached here.
            Seg.LINK -> withStyle(SpanStyle(color = VBrand.blue)) { append(t) }
        }
    }
}

@Composable
internal fun LegalContactCard(label: String, lines: List<String>, note: String) {
    // Clip comes before background so the fill follows the 12dp rounded corners, and padding comes
    // after so the 14dp inset sits inside the tinted area.
    Column(
        Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(VBrand.g50)
            .padding(14.dp),
    ) {
        Text(
            label,
            color = VBrand.g900,
            fontSize = 13.sp,
            fontWeight = FontWeight.Bold,
        )
        Spacer(Modifier.height(4.dp))
        // Each entry becomes its own Text; an empty list leaves only the two spacers between label
        // and note.
        lines.forEach {
            Text(
                it,
                color = VBrand.g700,
                fontSize = 13.sp,
                lineHeight = 17.sp,
            )
        }
        Spacer(Modifier.height(6.dp))
        Text(
            note,
            color = VBrand.g500,
            fontSize = 11.sp,
        )
    }
}
