package com.torrerio.app.feature.support

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable

/** Renders the chat message at an index: outbound messages as outgoing bubbles, the rest as incoming ones. */
private class LiveChatMessageItem(private val items: List<LiveChatViewModel.ChatMsg>) {
    @Composable
    operator fun invoke(scope: LazyItemScope, i: Int) {
        val m = items[i]
        // Only incoming bubbles receive the confirmation; outgoing ones show the time instead.
        if (m.outbound) OutgoingBubble(m.text, m.time) else IncomingBubble(m.text, m.confirmation)
    }
}
