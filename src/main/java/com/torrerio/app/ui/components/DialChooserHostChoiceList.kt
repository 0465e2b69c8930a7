/*
 * Renders one selectable row per group line, separated by hairlines; only STANDBY lines are
 * enabled, and tapping one records it through DialChooser.pick.
 */
package com.torrerio.app.ui.components

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import com.torrerio.shared.model.GroupMember
import com.torrerio.shared.model.MemberState

@Composable
internal fun ColumnScope.DialChooserHostChoiceList(lines: List<GroupMember>, ask: DialChooser.Ask) {
    lines.forEachIndexed { i, m ->
        if (i > 0) Hairline()
        val ok = m.state == MemberState.STANDBY
        val onPick = remember(m) { { DialChooser.pick(m.oid) } }
        // A non-STANDBY line never shows as selected, even if ask.picked names it.
        ChoiceRow(ask.picked == m.oid && ok, onPick, enabled = ok) {
            DialChooserHostChoiceRowLabel(m, ok)
        }
    }
}
