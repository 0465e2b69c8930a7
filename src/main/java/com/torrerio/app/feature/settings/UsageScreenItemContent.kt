/*
 * Draws a usage summary card for a group. It shows a title with the member count and an optional
 * reset date, then call and text totals summed over every line's usage. When some members are near
 * their limit, it adds a tappable banner. Tapping the banner flips the shared onlyShort flag,
 * which the caller can read to filter its list.
 */
package com.torrerio.app.feature.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Info
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torrerio.app.ui.components.Lite
import com.torrerio.app.ui.components.liteCard
import com.torrerio.app.ui.components.shortDate
import com.torrerio.app.ui.tr
import com.torrerio.shared.i18n.Lang
import com.torrerio.shared.model.GroupMember
import com.torrerio.shared.model.LineUsage

/**
 * All inputs are fixed at construction except onlyShort and lang. onlyShort is the only state this
 * class writes, and the caller that passed it in sees each change.
 */
class UsageScreenItemContent(
    private val perLine: List<LineUsage>,
    private val shortMembers: List<GroupMember>,
    private val onlyShort: MutableState<Boolean>,
    private val members: List<GroupMember>,
    private val resets: String?,
    private val lang: State<Lang>
) {
    /**
     * As an operator invoke, an instance is called like a function, for example content(scope),
     * inside a lazy list item.
     */
    @Composable
    operator fun invoke(
        scope: LazyItemScope) {
        Column(
            Modifier.fillMaxWidth().padding(top = 4.dp).liteCard(18.dp).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(14.dp),
        ) {
            // Title + reset date.
            Row(verticalAlignment = Alignment.CenterVertically) {
                // The {n} placeholder takes members.size, so the count covers every member, not
                // just the number of perLine entries.
                Text(
                    tr("usage_total").replace("{n}", members.size.toString()),
                    modifier = Modifier.weight(1f),
                    color = Lite.label,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // If resets is null the chain stops and no reset text appears. Reading lang.value
                // here makes the date recompose when the language state changes.
                resets?.let { shortDate(it, lang.value) }?.let {
                    Text(
                        tr("lite_usage_resets").replace("{d}", it),
                        color = Lite.muted,
                        fontSize = 12.sp,
                    )
                }
            }
            // Group totals for calls and texts.
            val lines = perLine.map { it.usage }
            // The totals add across all lines; for example, lines with 30 and 45 minutes used show
            // 75.
            Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
                // For each usage, totalOf receives a pair of the included amount and its unlimited
                // flag.
                TotalBlock(
                    tr("lite_usage_calls"), lines.sumOf { it.minutesUsed },
                    totalOf(lines) { it.minutesIncluded to it.minutesUnlimited }, "lite_minutes",
                )
                TotalBlock(
                    tr("lite_usage_sms"), lines.sumOf { it.textsUsed },
                    totalOf(lines) { it.textsIncluded to it.textsUnlimited }, "lite_texts",
                )
            }
            // Near-limit summary; tapping toggles showing only those members.
            if (shortMembers.isNotEmpty()) {
                // The banner shows only when shortMembers is non-empty, and only the list's size
                // is used. Each tap inverts the shared flag, so repeated taps alternate between
                // the two views.
                Row(
                    Modifier.fillMaxWidth().clip(RoundedCornerShape(10.dp))
                        .background(Color(0xFFFFF4E5))
                        .clickable { onlyShort.value = !onlyShort.value }
                        .padding(horizontal = 12.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    Icon(
                        Icons.Outlined.Info, null,
                        Modifier.size(16.dp), tint = Color(0xFF8A4B00),
                    )
                    Spacer(Modifier.width(8.dp))
                    Text(
                        tr("usage_near").replace("{n}", shortMembers.size.toString()),
                        modifier = Modifier.weight(1f),
                        color = Color(0xFF8A4B00), fontSize = 13.sp,
                    )
                    // The action label follows the flag: when it is true, the banner offers to
                    // show all; otherwise it offers to show only these members.
                    Text(
                        tr(if (onlyShort.value) "usage_show_all" else "usage_only_these"),
                        color = Color(0xFF8A4B00), fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
                    )
                }
            }
        }
    }
}
