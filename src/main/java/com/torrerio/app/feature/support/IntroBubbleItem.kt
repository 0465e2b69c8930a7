package com.torrerio.app.feature.support

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** The intro bubble at the head of the chat list; its callback sends text through the view model. */
private class IntroBubbleItem(private val vm: LiveChatViewModel) {
    @Composable
    operator fun invoke(item: LazyItemScope) {
        // Text from the bubble's callback goes straight to vm.send.
        IntroBubble({ vm.send(it) })
    }
}
