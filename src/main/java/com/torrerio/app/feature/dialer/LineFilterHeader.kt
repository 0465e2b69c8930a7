/*
 * Shows a line filter for the group's lines and writes the chosen line back into the shared filter
 * state.
 */
package com.torrerio.app.feature.dialer

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.torrerio.app.ui.components.LineFilter
import com.torrerio.shared.model.GroupMember

@Composable
private fun RowScope.LineFilterHeader(lineFilter: MutableState<String?>, groupLines: State<List<GroupMember>>) {
            // Reading both states here makes the header recompose when the lines or the selection
            // change.
            val lines = groupLines.value
            val selected = lineFilter.value
            LineFilter(lines, selected, onSelect = { l -> lineFilter.value = l })
        }
