/*
 * Shows two rows. The first shows the current default member's display text, and tapping it sets
 * showDefault to true. The second is a usage row that calls onUsage.
 */
package com.torrerio.app.feature.settings

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.BarChart
import androidx.compose.material.icons.filled.Phone
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.torrerio.app.ui.components.LiteGrad
import com.torrerio.app.ui.tr
import com.torrerio.shared.model.GroupMember

internal class DefaultGroupSection(
    private val defaultMember: GroupMember?,
    private val onUsage: () -> Unit,
    private val showDefault: MutableState<Boolean>,
) {

    @Composable
    fun Content(columnScope: ColumnScope) {
        // When there is no default member, an em dash is shown in place of its display text.
        val display = defaultMember?.display ?: "\u2014"
        ValueRow(tr("group_default"), display, false, Icons.Filled.Phone, LiteGrad.blue, null, { showDefault.value = true })
        // Within this section, only this row passes true as the third argument.
        ValueRow(tr("lite_usage_title"), null, true, Icons.Filled.BarChart, LiteGrad.green, null, onUsage)
    }
}
