/*
 * Builds one usage card in a lazy list for the group member at a given index: a header row showing
 * the member's display text, an optional default tag, an optional note and a renewal date, then
 * one meter row for calls and one for texts. Content finds the member's usage by matching its oid
 * in perLine. When no usage is found, the reset date is left out and both meters get null amounts
 * and a false unlimited flag.
 */
package com.torrerio.app.feature.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.torrerio.app.ui.components.Lite
import com.torrerio.app.ui.components.liteCard
import com.torrerio.app.ui.tr
import com.torrerio.shared.model.GroupMember
import com.torrerio.shared.i18n.Lang
import com.torrerio.shared.model.LineUsage
import com.torrerio.app.ui.components.shortDate

internal class UsageItemContent(
    private val items: List<GroupMember>,
    private val perLine: List<LineUsage>,
    private val langState: State<Lang>,
) {
    @Composable
    fun Content(scope: LazyItemScope, index: Int) {
        // index must be within items, or the list lookup throws.
        val member = items[index]
        val u = usageOf(perLine, member.oid)
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .liteCard(radius = 18.dp)
                .padding(horizontal = 16.dp, vertical = 14.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Header: number, default tag, note and renewal date in one row.
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    member.display,
                    color = Lite.ink,
                    fontSize = 16.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                // The tag is clipped before its background is drawn, so the soft fill gets rounded
                // corners, and the inner padding sits inside that fill.
                if (member.isDefault) {
                    Text(
                        tr("default_tag"),
                        modifier = Modifier
                            .padding(start = 6.dp)
                            .clip(RoundedCornerShape(6.dp))
                            .background(Lite.blueSoft)
                            .padding(horizontal = 6.dp, vertical = 1.dp),
                        color = Lite.blue,
                        fontSize = 11.sp,
                        fontWeight = FontWeight.SemiBold,
                    )
                }
                member.note?.let {
                    // weight(1f, fill = false) lets the note shrink and cut to one line so the
                    // date keeps its space, without stretching when the note is short.
                    Text(
                        it,
                        modifier = Modifier.padding(start = 8.dp).weight(1f, fill = false),
                        color = Lite.muted,
                        fontSize = 13.sp,
                        maxLines = 1,
                    )
                }
                // This flexible spacer takes up the leftover width and pushes the reset text to
                // the end of the row.
                Spacer(Modifier.weight(1f))
                // Reading langState.value here makes this card recompose when the language
                // changes, so the date is formatted again.
                val resets = u?.resetsOn?.let { shortDate(it, langState.value) }
                if (resets != null) {
                    // The translated template's {d} placeholder is replaced with the formatted
                    // date.
                    Text(
                        tr("lite_usage_resets").replace("{d}", resets),
                        color = Lite.muted,
                        fontSize = 12.sp,
                    )
                }
            }
            // Usage meters
            MeterLine(tr("lite_usage_calls"), u?.minutesUsed, u?.minutesIncluded, u?.minutesUnlimited == true, "lite_minutes")
            // Comparing with == true turns a missing usage, where the flag is null, into false, so
            // a card without usage never shows an unlimited meter.
            MeterLine(tr("lite_usage_sms"), u?.textsUsed, u?.textsIncluded, u?.textsUnlimited == true, "lite_texts")
        }
    }

}
