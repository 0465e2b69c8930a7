/*
 * Adds a fixed 8dp vertical gap as one item of the lazy conversation list, with no parameters or
 * state.
 */
package com.torrerio.app.feature.conversation

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** 8dp spacer item in the conversation list. */
@Composable
fun LazyItemScope.ConversationSpacerItem1() {
    // Only the height is fixed here; no width modifier is applied.
    Spacer(Modifier.height(8.dp))
}
