/*
 * Draws the header's actions: a filter over the group's lines, then a compose button that calls
 * onCompose. The lines and the current filter are read from state on each composition, and picking
 * a filter writes back into that same MutableState, so the row recomposes showing the new choice.
 */
package com.torrerio.app.feature.messages

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Edit
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import com.torrerio.app.ui.components.Lite
import com.torrerio.app.ui.components.LineFilter
import com.torrerio.app.ui.components.RoundIconButton
import com.torrerio.app.ui.tr
import com.torrerio.shared.model.GroupMember

// Header actions in row order: [line filter] [compose].
internal class LineHeaderContent(
	private val lineFilterDelegate: MutableState<String?>,
	private val onCompose: () -> Unit,
	private val groupLinesDelegate: State<List<GroupMember>>,
) {
	@Composable
	operator fun invoke(scope: RowScope) {
		val lines = groupLinesDelegate.value
		val filter = lineFilterDelegate.value
		LineFilter(lines, filter, { lineFilterDelegate.value = it })
		RoundIconButton(
			Icons.Filled.Edit,
			tr("lite_new_msg"),
			Lite.blue,
			Color.White,
			iconSize = 21.dp,
			onClick = onCompose,
		)
	}
}
