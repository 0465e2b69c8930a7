/*
 * Renders a time zone picker in two modes chosen by the search query. A blank query shows a
 * follow-phone row, a hint and the curated zones sorted by offset; any other query shows matches
 * from a wider zone index that is built off the main thread. The current language and picked zone
 * come from shared flows. A row tap clears focus and then calls AppTimeZone.pick, or
 * AppTimeZone.followPhone for the phone row. ZoneCard and ZoneRow draw the rows and their
 * subtitles.
 */
package com.torrerio.app.feature.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalFocusManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.torrerio.app.ui.components.Hairline
import com.torrerio.app.ui.components.Lite
import com.torrerio.app.ui.components.LiteSearchField
import com.torrerio.app.ui.components.LiteTopBar
import com.torrerio.app.ui.components.clockIn
import com.torrerio.app.ui.components.latinKey
import com.torrerio.app.ui.components.liteCard
import com.torrerio.app.ui.components.pageBg
import com.torrerio.app.ui.components.readable
import com.torrerio.app.ui.components.zoneName
import com.torrerio.app.ui.tr
import com.torrerio.shared.i18n.AppTimeZone
import com.torrerio.shared.i18n.Strings
import java.time.Instant
import java.time.ZoneId
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

private val CHOICES = listOf(
    "Pacific/Honolulu",          // Hawaii/Pacific
    "America/Anchorage",         // Alaska
    "America/Los_Angeles",       // Pacific
    "America/Vancouver",
    "America/Phoenix",
    "America/Denver",            // Mountain
    "America/Chicago",           // Central
    "America/Mexico_City",
    "America/New_York",          // Eastern
    "America/Toronto",
    "America/Sao_Paulo",
    "Europe/London", "Europe/Paris", "Europe/Berlin", "Europe/Madrid",
    "Europe/Rome", "Europe/Amsterdam", "Africa/Johannesburg", "Europe/Moscow",
    "Asia/Dubai", "Asia/Kolkata",
    "Asia/Bangkok", "Asia/Ho_Chi_Minh", "Asia/Jakarta",
    "Asia/Shanghai", "Asia/Hong_Kong", "Asia/Macau", "Asia/Taipei", "Asia/Singapore", "Asia/Kuala_Lumpur", "Asia/Manila",
    "Australia/Perth",           // WA
    "Asia/Seoul", "Asia/Tokyo",
    "Australia/Brisbane",        // no DST
    "Australia/Sydney",          // Eastern AEST
    "Australia/Melbourne",       // Victoria
    "Pacific/Auckland", // NZ
)

/** Timezone picker page */
@Composable
fun TimeZoneScreen(onBack: () -> Unit) {
    val lang by Strings.lang.collectAsStateWithLifecycle()
    val picked by AppTimeZone.picked.collectAsStateWithLifecycle()
    // The picked value goes through canonZone before it is compared with each row's id. The
    // follow-phone row instead checks the raw picked value for null, so a null pick marks only
    // that row.
    val pickedId = picked?.let { canonZone(it) }

    // rememberSaveable keeps the typed query across configuration changes such as rotation.
    var search by rememberSaveable { mutableStateOf("") }
    val focus = LocalFocusManager.current

    // Captured once and never refreshed. Offsets, clock texts and the sort order all reflect the
    // moment the screen first composed, so they stay frozen while the page is open.
    val now = remember { Instant.now() }
    // The phone's zone is also captured once, so it will not reflect a system zone change while
    // this screen stays open.
    val system = remember { ZoneId.systemDefault() }

    // Reference list — depends only on language
    val all = remember(lang) {
        // Zones are sorted by offset, then by latinKey of the name. Two zones with equal offsets
        // are ordered by their name keys. The list is rebuilt only when lang changes.
        CHOICES.mapNotNull { ZoneSearch.display(it, lang, now, true) }
            .sortedWith(compareBy({ it.offset }, { latinKey(it.name) }))
    }

    // Full-zone search — scanned off the main thread after the list paints
    val searchable by produceState<List<ZoneChoice>?>(null, lang) {
        // Starts as null and reruns whenever lang changes, with the scan running on
        // Dispatchers.Default. Until it finishes, matched stays null.
        value = withContext(Dispatchers.Default) { ZoneSearch.all(lang, CHOICES) }
    }
    val matched = remember(searchable, search) { searchable?.let { ZoneSearch.search(it, search) } }

    // Clears focus before saving, so the search field gives up focus when a zone is chosen.
    fun pick(id: String) { focus.clearFocus(); AppTimeZone.pick(id) }

    Column(modifier = Modifier.fillMaxSize().pageBg()) {
        LiteTopBar(onBack, tr("tz_title"))

        LiteSearchField(
            value = search,
            onValueChange = { search = it },
            placeholder = tr("tz_search"),
            modifier = Modifier.readable().padding(top = 2.dp, start = 16.dp, end = 16.dp, bottom = 8.dp),
        )

        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState()).readable()
                .padding(horizontal = 16.dp).padding(top = 4.dp, bottom = 24.dp),
        ) {
            // A query of only whitespace counts as blank and shows the default layout, not search
            // results.
            if (search.isBlank()) {
                Column (modifier = Modifier.fillMaxWidth().liteCard(18.dp)) {
                    // Follow phone row
                    ZoneRow(
                        title = tr("tz_system"),
                        subtitle = "${zoneName(system, now)} · ${offsetText(system.rules.getOffset(now).totalSeconds)} · ${clockIn(system, now)}",
                        selected = picked == null,
                    ) { focus.clearFocus(); AppTimeZone.followPhone() }
                }

                // Hint
                Text(
                    text = tr("tz_hint"),
                    color = Lite.muted,
                    fontSize = 13.sp,
                    lineHeight = 18.sp,
                    modifier = Modifier.padding(start = 8.dp, top = 8.dp, end = 8.dp),
                )

                // Full list
                Spacer(Modifier.height(16.dp))
                ZoneCard(all, pickedId, now, ::pick)
            } else {
                when {
                    // Renders nothing while the first indexing pass runs, so no "no match" text
                    // flashes early.
                    matched == null -> { /* first pass indexing zones… */ }
                    matched.isEmpty() -> Text(
                        text = tr("tz_no_match"),
                        color = Lite.muted,
                        fontSize = 14.sp,
                        lineHeight = 20.sp,
                        modifier = Modifier.padding(start = 8.dp, top = 12.dp, end = 8.dp),
                    )
                    else -> ZoneCard(matched, pickedId, now, ::pick)
                }
            }
        }
    }
}

/** One grouped card of zone choices with hairline dividers. */
@Composable
private fun ZoneCard(
    choices: List<ZoneChoice>,
    pickedId: String?,
    now: Instant,
    onPick: (String) -> Unit,
) {
    Column(modifier = Modifier.fillMaxWidth().liteCard(18.dp)) {
        // A hairline goes only before rows after the first one, so there are n−1 dividers for n
        // rows.
        choices.forEachIndexed { i, z ->
            if (i > 0) Hairline(Modifier.padding(start = 16.dp))
            // listOfNotNull drops a null country. For example, a zone with no country gets "offset
            // · clock" instead of three parts.
            val sub = listOfNotNull(
                z.country,
                offsetText(z.offset),
                clockIn(z.zone, now),
            ).joinToString(" · ")
            ZoneRow(z.name, sub, pickedId == z.id) { onPick(z.id) }
        }
    }
}

/** One selectable zone row: city + subtitle, checkmark when selected. */
@Composable
private fun ZoneRow(title: String, subtitle: String, selected: Boolean, onClick: () -> Unit) {
    // The radio-button role tells accessibility services that the rows form a single-choice set.
    // The row is at least 56 dp tall.
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp)
            .clickable(role = Role.RadioButton, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // Weight 1f lets the text column take the leftover width, which keeps the checkmark at the
        // row's end.
        Column(modifier = Modifier.weight(1f)) {
            Text(title, color = Lite.ink, fontSize = 16.sp)
            Text(subtitle, color = Lite.muted, fontSize = 13.sp)
        }
        // Only the selected row draws the checkmark. The icon has no content description.
        if (selected) {
            Icon(
                imageVector = Icons.Filled.Check,
                contentDescription = null,
                modifier = Modifier.size(20.dp),
                tint = Lite.blue,
            )
        }
    }
}
