/*
 * Provides another fixed 8dp vertical gap in the conversation list, drawn the same way as
 * ConversationSpacerItem1.
 */
package com.torrerio.app.feature.conversation

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp

/** Second 8dp spacer item in the conversation list. */
@Composable
fun LazyItemScope.ConversationSpacerItem2() {
    // Changing this height affects only this item, not ConversationSpacerItem1.
    Spacer(Modifier.height(8.dp))
}
