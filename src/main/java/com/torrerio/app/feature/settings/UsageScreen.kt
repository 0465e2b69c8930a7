/*
 * Renders the current group's per-line usage for the billing period and derives every summary
 * number from the view model's `usage` and `groups` flows. The screen picks the group flagged
 * current and joins its members to usage lines by `oid`. It keeps three saveable UI states: search
 * text, near-limit filter and usage sort. The first two lazy items hold the summary cards, filter
 * toggle and search field, and a card follows for each filtered member. The private helpers share
 * the same thresholds: 80% turns a value orange and 100% turns it red.
 */
package com.torrerio.app.feature.settings

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.rounded.ExpandMore
import androidx.compose.material.icons.rounded.Info
import androidx.compose.material.icons.rounded.Search
import androidx.compose.material3.Icon
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.withStyle
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.torrerio.app.ui.components.Lite
import com.torrerio.app.ui.components.LiteSearchField
import com.torrerio.app.ui.components.LiteTopBar
import com.torrerio.app.ui.components.liteCard
import com.torrerio.app.ui.components.pageBg
import com.torrerio.app.ui.components.readable
import com.torrerio.app.ui.tr
import com.torrerio.shared.i18n.Strings
import com.torrerio.shared.model.LineUsage
import com.torrerio.shared.model.Usage
import org.koin.compose.viewmodel.koinViewModel

/**
 * Usage page: this billing period's M (minutes) + T (texts) per line of the current group,
 * with a near-limit filter, sorting by usage and a search over number and note.
 */
@Composable
fun UsageScreen(
    onBack: () -> Unit,
    model: SettingsViewModel = koinViewModel(),
) {
    val usage by model.usage.collectAsStateWithLifecycle()
    val groups by model.groups.collectAsStateWithLifecycle()
    val lang = Strings.lang.collectAsStateWithLifecycle()

    // Only the group flagged `current` is shown; with no such group `members` is empty, so only
    // the header cards render and all counts are zero.
    val group = groups.firstOrNull { it.current }
    val members = group?.members ?: emptyList()
    val lines = usage?.lines ?: emptyList()

    // Linear scan of the usage lines, so the first line with a matching `oid` wins; null means the
    // member has no usage entry, and every caller treats that as "not near, not reached, no
    // usage".
    fun usageOf(oid: Long) = lines.firstOrNull { it.oid == oid }?.usage

    // A member is near the limit when its worse meter is at or above 80%, so lines already at or
    // over 100% are included too; e.g. 80 of 100 minutes gives level 0.8 and counts. Members
    // without usage are never near.
    val nearLimit = members.filter { m -> usageOf(m.oid)?.let { level(it) >= 0.8f } ?: false }

    // The three view states survive configuration changes through `rememberSaveable`; `filtered`
    // recomputes from them on every recomposition.
    var query by rememberSaveable { mutableStateOf("") }
    val onlyNearState = rememberSaveable { mutableStateOf(false) }
    var onlyNear by onlyNearState
    var byUsage by rememberSaveable { mutableStateOf(false) }

    // Digits-only form of the query, so "+1 (555)" becomes "1555" and is matched against the
    // digits of `e164`, ignoring its formatting.
    val q = query.filter { it.isDigit() }
    // A member passes when the query is blank, or when its digits contain the query's digits, or
    // when its note contains the trimmed query in any case. A query with no digits, such as "mom",
    // can only match notes. The near-limit filter runs next, and sorting comes last.
    val filtered = members
        .filter { m ->
            (query.isBlank() || (q.isNotEmpty() && m.e164.filter { it.isDigit() }.contains(q)) ||
                (m.note?.contains(query.trim(), ignoreCase = true) == true))
        }
        .filter { !onlyNear || it in nearLimit }
        .let { list ->
            if (byUsage) list.sortedByDescending { m ->
                usageOf(m.oid)?.let { it.minutesUsed * 10 + it.textsUsed } ?: 0
            } else list
        }

    // Prefers the period-level reset date and otherwise takes the first line's; with neither, the
    // cycle row shows a dash.
    val resetsOn = usage?.resetsOn ?: lines.firstOrNull()?.usage?.resetsOn

    Column(Modifier.fillMaxSize().pageBg().statusBarsPadding()) {
        LiteTopBar(onBack, tr("lite_usage_title"))
        LazyColumn(
            modifier = Modifier.fillMaxSize().readable().padding(horizontal = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Summary card: totals, reset date and the near-limit toggle.
            item { UsageScreenItemContent(lines, nearLimit, onlyNearState, members, resetsOn, lang)(this) }
            // Search + "Most used" chip.
            item {
                Row(
                    horizontalArrangement = Arrangement.spacedBy(8.dp),
                    verticalAlignment = Alignment.CenterVertically,
                ) {
                    // weight(1f) gives the search field all width left after the sort chip, which keeps
                    // its natural size.
                    Box(modifier = Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
                        LiteSearchField(
                            value = query,
                            onValueChange = { query = it },
                            placeholder = tr("usage_search"),
                        )
                    }
                    // clip precedes background so the fill follows the rounded corners; clickable precedes
                    // padding so the padded area is tappable too.
                    Text(
                        text = tr("usage_sort_most"),
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Medium,
                        color = if (byUsage) Color.White else Lite.ink,
                        modifier = Modifier
                            .clip(RoundedCornerShape(10.dp))
                            .background(
                                if (byUsage) Lite.blue else Color.White,
                            ).border(
                                1.dp,
                                if (byUsage) Lite.blue else Color(0xFFE3E6EB),
                                RoundedCornerShape(10.dp),
                            ).clickable { byUsage = !byUsage }
                            .padding(horizontal = 12.dp, vertical = 10.dp),
                    )
                }
            }

            // Items are keyed by `oid`, so `oid` must be unique among members; a lazy list rejects
            // duplicate keys.
            items(filtered.size, key = { filtered[it].oid }) { i ->
                UsageItemContent(filtered, lines, lang).Content(this, i)
            }

            item { Spacer(Modifier.height(16.dp)) }
        }
    }
}

/** Usage of the line [oid] among [perLine], or null when it has none. */
internal fun usageOf(perLine: List<LineUsage>, oid: Long): Usage? = perLine.firstOrNull { it.oid == oid }?.usage

// Highest utilisation of M or T relative to its allowance drives warnings.
private fun level(u: Usage): Float {
    // A null or zero allowance counts as 0 utilisation rather than dividing by zero; e.g. 90/100
    // minutes and 10/50 texts give max(0.9, 0.2) = 0.9.
    val mRel = u.minutesIncluded?.takeIf { it > 0 }?.let { u.minutesUsed.toFloat() / it } ?: 0f
    val tRel = u.textsIncluded?.takeIf { it > 0 }?.let { u.textsUsed.toFloat() / it } ?: 0f
    return maxOf(mRel, tRel)
}

// Sum of the per-line allowances. Null when there are no lines or any line is
// unlimited or has no allowance.
internal fun totalOf(all: List<Usage>, pick: (Usage) -> Pair<Int?, Boolean>): Int? {
    // An empty list returns null, which `TotalBlock` renders the same way as unlimited.
    if (all.isEmpty()) return null
    var sum = 0
    for (u in all) {
        val (value, unlimited) = pick(u)
        // One unlimited line, or one without an allowance, makes the whole total null at once;
        // values are not partially summed.
        if (unlimited || value == null) return null
        sum += value
    }
    return sum
}

/** One meter row: label, used / included, a usage bar and the percentage (or "unlimited"). */
@Composable
internal fun MeterLine(label: String, used: Int?, included: Int?, unlimited: Boolean, unitKey: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Text(label, modifier = Modifier.width(40.dp), color = Lite.label, fontSize = 14.sp)
        val display = androidx.compose.ui.text.buildAnnotatedString {
            withStyle(androidx.compose.ui.text.SpanStyle(color = Lite.ink, fontWeight = FontWeight.Bold)) {
                // A null `used` prints a dash; at the call sites `used` is always non-null.
                append(used?.let { fmt(it) } ?: "—")
            }
            withStyle(androidx.compose.ui.text.SpanStyle(color = Lite.muted)) {
                // With a positive allowance this shows " / N unit". Otherwise the `{n}`
                // placeholder is removed and the template trimmed, leaving only the unit wording.
                append(if (used != null && included != null && included > 0) " / " + tr(unitKey).replace("{n}", fmt(included)) else " " + tr(unitKey).replace("{n}", "").trim())
            }
        }
        Text(display, modifier = Modifier.width(124.dp), fontSize = 14.sp, maxLines = 1)
        Box(Modifier.weight(1f)) {
            // The bar receives null whenever the meter has no usable allowance, so it draws only
            // the track.
            Bar(used ?: 0, if (used == null || included == null || included <= 0) null else included, unlimited)
        }
        Text(
            text = when {
                // With no usable allowance the percentage slot shows the unlimited label for
                // unlimited lines and stays blank otherwise.
                used == null || included == null || included <= 0 -> if (unlimited) tr("lite_unlimited") else ""
                else -> "${pctOf(used, included)}%"
            },
            modifier = Modifier.width(56.dp),
            color = when {
                used == null || included == null || included <= 0 -> Lite.greenInk
                // Zero usage against a real allowance shows "0%" in muted colour rather than blue.
                used == 0 -> Lite.muted
                else -> colorFor(used, included)
            },
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
            textAlign = TextAlign.End,
            maxLines = 1,
        )
    }
}

@Composable
private fun Bar(used: Int, included: Int?, unlimited: Boolean = included == null) {
    val limited = included != null && included > 0
    Box(
        Modifier
            .fillMaxWidth()
            .height(6.dp)
            .clip(RoundedCornerShape(3.dp))
            .background(if (included == null && unlimited) Lite.greenSoft else Lite.hairline),
    ) {
        if (limited && used > 0) {
            // The fill fraction is clamped so tiny usage stays visible and overuse never
            // overflows; e.g. 1/1000 gives 0.001, raised to 0.02, and 150/100 is capped at 1.
            val f = (used.toFloat() / included.toFloat()).coerceIn(0.02f, 1f)
            Box(Modifier.fillMaxWidth(f).fillMaxHeight().clip(RoundedCornerShape(3.dp)).background(colorFor(used, included)))
        }
    }
}

/**
 * Callers pass only a positive `total`. For example, 80/100 gives orange, and 100/100 or 120/100
 * gives red.
 */
private fun colorFor(used: Int, total: Int): Color =
    if (used >= total) Lite.red else if (used.toFloat() / total >= 0.8f) Lite.orange else Lite.blue

/**
 * Percentages truncate and are clamped to 1–99 until usage meets the total. For example, 999/1000
 * shows 99 and not 100, 1/1000 shows 1 and not 0, and 0 used shows 0. `total` must be positive, as
 * at every call site.
 */
private fun pctOf(used: Int, total: Int): Int {
    if (used >= total) return 100
    val raw = (used * 100f / total).toInt()
    val floor = if (used > 0) 1 else 0
    return raw.coerceIn(floor, 99)
}

@Composable
internal fun RowScope.TotalBlock(label: String, used: Int, total: Int?, unitKey: String) {
    Column(
        Modifier
            .weight(1f)
            .clip(RoundedCornerShape(12.dp))
            .background(Color(0xFFF7F8FA))
            .padding(12.dp),
        verticalArrangement = Arrangement.spacedBy(8.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                label,
                color = Lite.label,
                fontSize = 13.sp,
                modifier = Modifier.weight(1f),
            )
            // A null or zero total, which also covers a group with no usage lines, shows the
            // unlimited label instead of a percentage.
            if (total != null && total > 0) {
                val pct = pctOf(used, total)
                Text("$pct%", color = colorFor(used, total), fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            } else {
                Text(
                    tr("lite_unlimited"),
                    color = Lite.greenInk,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
        val display = androidx.compose.ui.text.buildAnnotatedString {
            withStyle(androidx.compose.ui.text.SpanStyle(color = Lite.ink, fontSize = 22.sp, fontWeight = FontWeight.Bold)) {
                // The used sum is always shown, even when the total is unlimited.
                append(fmt(used))
            }
            withStyle(androidx.compose.ui.text.SpanStyle(color = Lite.muted, fontSize = 12.sp)) {
                append(
                    if (total != null && total > 0) " / " + tr(unitKey).replace("{n}", fmt(total))
                    else " " + tr(unitKey).replace("{n}", "").trim(),
                )
            }
        }
        Text(display, maxLines = 1)
        // No `unlimited` argument is passed, so the bar's default treats a null total as
        // unlimited.
        Bar(used, total)
    }
}

@Composable
private fun Legend(color: Color, label: String) {
    Row(verticalAlignment = Alignment.CenterVertically) {
        Box(Modifier.size(10.dp).clip(RoundedCornerShape(3.dp)).background(color))
        Spacer(Modifier.width(6.dp))
        Text(label, fontSize = 12.sp, color = Lite.label)
    }
}

/**
 * `String.format` without a locale, so grouping separators follow the device's default locale, not
 * the app's selected language.
 */
private fun fmt(n: Int) = "%,d".format(n) // grouped thousands in the default locale
