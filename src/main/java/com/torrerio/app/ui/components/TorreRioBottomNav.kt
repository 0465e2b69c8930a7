/*
 * Renders the bottom tab bar and sets out which routes show it. Each time the composable runs it
 * builds its five tabs again, so the labels come from tr in the current language. It lays the tabs
 * out in equal-width cells. The tab whose index equals selectedTab gets the filled icon, the blue
 * tint and a semibold label; the others get outlined icons in TabOff. Badges are looked up in
 * counts by the same index. A tap reports the tab's route, not its index.
 */
package com.torrerio.app.ui.components

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.offset
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Dialpad
import androidx.compose.material.icons.filled.Forum
import androidx.compose.material.icons.filled.History
import androidx.compose.material.icons.filled.People
import androidx.compose.material.icons.filled.Settings
import androidx.compose.material.icons.outlined.Dialpad
import androidx.compose.material.icons.outlined.Forum
import androidx.compose.material.icons.outlined.History
import androidx.compose.material.icons.outlined.People
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torrerio.app.ui.tr

/** Routes that show the bottom navigation. Voicemail belongs to the Calls tab. */
val TAB_ROUTES: Set<String> = setOf("keypad", "calls", "voicemail", "messages", "contacts", "settings")

/**
 * The tab bar, in [BottomNavTab] order. [counts] maps a tab index to the number shown on its
 * badge (none when absent or zero); a tap hands the tab's route to [onTabSelected].
 */
@Composable
fun TorreRioBottomNav(
    selectedTab: Int,
    counts: Map<Int, Int>,
    onTabSelected: (route: String) -> Unit,
) {
    // The order here fixes the indices that selectedTab and counts refer to: 0 keypad, 1 calls, 2
    // messages, 3 contacts, 4 settings. TAB_ROUTES also holds voicemail, which has no tab of its
    // own.
    val tabs = listOf(
        NavTab("keypad", tr("nav_keypad"), Icons.Filled.Dialpad, Icons.Outlined.Dialpad),
        NavTab("calls", tr("nav_recents"), Icons.Filled.History, Icons.Outlined.History),
        NavTab("messages", tr("nav_messages"), Icons.Filled.Forum, Icons.Outlined.Forum),
        NavTab("contacts", tr("nav_contacts"), Icons.Filled.People, Icons.Outlined.People),
        NavTab("settings", tr("nav_settings"), Icons.Filled.Settings, Icons.Outlined.Settings),
    )
    // The white background and navigationBarsPadding keep the 60dp row above the system navigation
    // bar. The hairline is laid out first, so it sits along the bar's top edge.
    Column(Modifier.fillMaxWidth().background(Color.White).navigationBarsPadding()) {
        Hairline()
        Row(Modifier.fillMaxWidth().height(60.dp), verticalAlignment = Alignment.CenterVertically) {
            tabs.forEachIndexed { i, tab ->
                val on = i == selectedTab
                val tint = if (on) Lite.blue else Lite.TabOff
                // weight(1f) splits the row width equally among the cells. selectable with
                // Role.Tab gives each cell the tab role and selected state that the tests match
                // on.
                Column(
                    Modifier
                        .weight(1f)
                        .selectable(selected = on, role = Role.Tab) { onTabSelected(tab.route) },
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Box {
                        Icon(if (on) tab.on else tab.off, null, Modifier.size(26.dp), tint = tint)
                        // A missing index and a zero count both give no badge. For example, counts
                        // = mapOf(1 to 2) puts a badge for 2 only on the calls tab.
                        val n = counts[i] ?: 0
                        if (n > 0) {
                            // The badge is anchored to the icon box's top-right corner and moved
                            // 10dp right and 4dp up, so it overlaps the icon's corner. Its ring
                            // colour is white, the same as the bar.
                            CountBadge(n, Modifier.align(Alignment.TopEnd).offset(x = 10.dp, y = (-4).dp), ring = Color.White)
                        }
                    }
                    Spacer(Modifier.height(2.dp))
                    Text(
                        tab.label,
                        color = tint,
                        fontSize = 11.sp,
                        fontWeight = if (on) FontWeight.SemiBold else FontWeight.Medium,
                        maxLines = 1,
                    )
                }
            }
        }
    }
}
