/*
 * Renders the message at index i as a bubble, and a long press opens the menu through openMenu
 * with the delete prompt and menu state.
 */
package com.torrerio.app.feature.conversation

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.torrerio.app.ui.components.PressMenu
import com.torrerio.shared.model.Message

@Composable
internal fun LazyItemScope.BubbleItem(items: List<Message>, ctx: Context, askDelete: MutableState<Message?>, menu: MutableState<PressMenu.Request?>, i: Int) {
    val m = items[i]
    Bubble(m, onLongPress = { b -> openMenu(ctx, askDelete, menu, m, b) })
}
