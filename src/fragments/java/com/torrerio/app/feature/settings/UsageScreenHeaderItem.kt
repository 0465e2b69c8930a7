/*
 * Draws the header row of a lazy list: a search field that writes each edit into a caller-owned
 * query state, and a chip that toggles a caller-owned most-used flag. Because both states live
 * outside this class, whatever reads them recomposes when the user types or taps.
 */
package com.torrerio.app.feature.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torrerio.app.ui.components.Lite
import com.torrerio.app.ui.components.LiteSearchField
import com.torrerio.app.ui.tr

/**
 * Implements the lazy-item content lambda type as a class, so an instance can go straight into an
 * item slot.
 */
internal class UsageScreenHeaderItem(
    private val mostUsedDelegate: MutableState<Boolean>,
    private val queryDelegate: MutableState<String>,
) : @Composable LazyItemScope.() -> Unit {
    @Composable
    override fun invoke(
        scope: LazyItemScope,
    ) {
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // Weight 1 gives the search field all width left after the chip, which keeps its
            // natural size.
            Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                LiteSearchField(
                    value = queryDelegate.value,
                    onValueChange = { queryDelegate.value = it },
                    placeholder = tr("usage_search"),
                )
            }
            // Text colour, fill and border all follow the one flag: accent-filled when on, white
            // with a fixed border colour when off. Clip precedes background so the fill is
            // rounded, and clickable sits outside the padding so the whole padded chip takes taps.
            Text(
                text = tr("usage_sort_most"),
                fontSize = 13.sp,
                fontWeight = FontWeight.Medium,
                color = if (mostUsedDelegate.value) Color.White else Lite.ink,
                modifier = Modifier
                    .clip(RoundedCornerShape(10.dp))
                    .background(
                        if (mostUsedDelegate.value) Lite.blue else Color.White,
                    ).border(
                        1.dp,
                        if (mostUsedDelegate.value) Lite.blue else Color(0xFFE3E6EB),
                        RoundedCornerShape(10.dp),
                    ).clickable { mostUsedDelegate.value = !mostUsedDelegate.value }
                    .padding(horizontal = 12.dp, vertical = 10.dp),
            )
        }
    }
}
