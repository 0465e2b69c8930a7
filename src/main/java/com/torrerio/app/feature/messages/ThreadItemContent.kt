/*
 * Renders the conversation row at one index of the thread list and wires its gestures to shared
 * state. A long press builds a one-item press menu, stores the request in state and shows it; the
 * delete item only marks the thread for confirmation. A tap opens the conversation.
 */
package com.torrerio.app.feature.messages

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import androidx.compose.ui.unit.dp
import com.torrerio.app.ui.components.PressMenu
import com.torrerio.app.ui.components.lineNote
import com.torrerio.shared.i18n.Strings
import com.torrerio.shared.model.GroupMember

internal class ThreadItemContent(
	private val items: List<Thread>,
	private val onOpenConversation: (String, String, String) -> Unit,
	private val groupLinesDelegate: State<List<GroupMember>>,
	private val lineFilterDelegate: MutableState<String?>,
	private val askDeleteDelegate: MutableState<Thread?>,
	private val menuDelegate: MutableState<PressMenu.Request?>,
) {
	@Composable
	operator fun invoke(scope: LazyItemScope, index: Int) {
		val thread = items[index]
		// The line tag shows only with more than one group line and no active filter: two lines
		// with a null filter show it, while one line or a chosen filter hides it.
		val showNote = groupLinesDelegate.value.size > 1
		            && lineFilterDelegate.value == null
		val lineOurs = if (showNote) {
		                thread.ours
		            } else {
		                null
		            }
		// A thread with no line of ours opens with an empty string as that argument.
		ThreadRow(
			thread,
			lineOurs,
			lineNote(groupLinesDelegate.value, thread.ours),
			{ bounds ->
			            // Anchors the shared press menu to the row; its one action
			            // asks to delete the whole conversation.
			            val req = PressMenu.Request(
			                bounds,
			                RoundedCornerShape((18).dp),
			                listOf(
			                    PressMenu.Item(Strings.t("sms_delete_conv"), Icons.Outlined.Delete, true) {
			                        askDeleteDelegate.value = thread
			                    }
			                ), true
			            )
			            menuDelegate.value = req
			            PressMenu.show(req)
			        },
			{ onOpenConversation(thread.number, thread.name, thread.ours.orEmpty()) },
		)
	}
}
