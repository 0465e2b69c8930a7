/*
 * Building blocks for profile-style settings lists. PfCard puts an optional small bold heading
 * above a white card with 14dp rounded corners, and stacks the rows it is given inside that card.
 * PfRow draws one clickable row for such a card: a 32dp icon tile, a label column that takes the
 * remaining width, then optional value, action and chevron on the right. An inset divider can
 * follow the row.
 */
package com.torrerio.app.feature.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torrerio.app.feature.onboarding.ui.VBrand

/** White rounded profile card, with an optional small heading above its rows. */
@Composable
internal fun PfCard(title: String? = null, content: @Composable ColumnScope.() -> Unit) {
    Column(Modifier.fillMaxWidth()) {
        // The heading sits outside the clipped white column, so it shows on the page background
        // above the card.
        if (title != null) {
            Text(
                title, Modifier.padding(start = 4.dp, bottom = 6.dp),
                color = VBrand.g500, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.6.sp,
            )
        }
        // clip comes before background, so the white fill takes the rounded shape. Rows are
        // stacked with no extra spacing; the gaps come from PfRow's own padding and divider.
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Color.White),
            content = content,
        )
    }
}

/**
 * One tappable profile row: [icon] on an [iconBg] square, the [label] (with [subLabel] under it),
 * then [value], [actionContent] and a chevron when [showChevron]. A divider follows when
 * [showDivider].
 */
@Composable
internal fun PfRow(
    label: String,
    icon: @Composable () -> Unit,
    iconBg: Color,
    labelColor: Color = VBrand.g900,
    value: String? = null,
    subLabel: String? = null,
    showChevron: Boolean = true,
    showDivider: Boolean = true,
    actionContent: (@Composable () -> Unit)? = null,
    onClick: () -> Unit,
) {
    // clickable comes before padding, so the tap area and ripple include the 14dp/11dp padding
    // around the content.
    Row(
        Modifier.fillMaxWidth().clickable(role = Role.Button, onClick = onClick)
            .padding(horizontal = 14.dp, vertical = 11.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(32.dp).clip(RoundedCornerShape(9.dp)).background(iconBg),
            contentAlignment = Alignment.Center,
        ) { icon() }
        Spacer(Modifier.width(12.dp))
        // weight(1f) gives the label column all the leftover width, pushing the value, action and
        // chevron to the right edge.
        Column(Modifier.weight(1f)) {
            Text(label, color = labelColor, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold)
            if (subLabel != null) Text(subLabel, color = VBrand.g500, fontSize = 11.sp)
        }
        if (value != null) Text(value, color = VBrand.g500, fontSize = 12.sp)
        actionContent?.invoke()
        if (showChevron) {
            // The chevron is decorative: it has no content description.
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, Modifier.size(20.dp), tint = VBrand.g300)
        }
    }
    if (showDivider) {
        // The divider starts 58dp in, which is 14dp row padding plus the 32dp icon tile plus the
        // 12dp gap. It therefore lines up with the label text, not the icon.
        Box(Modifier.fillMaxWidth().padding(start = 58.dp).height(1.dp).background(VBrand.g100))
    }
}
