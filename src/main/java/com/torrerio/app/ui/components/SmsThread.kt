package com.torrerio.app.ui.components

import com.torrerio.shared.model.Message

/** One conversation line: a peer (remote number) on a specific TorreRio line. */
data class SmsThread(
    val peer: String,
    val line: String,
    val last: Message,
    val unread: Int,
) {
    /**
     * The line comes first and the peer second, both passed through tenDigits and joined by "|".
     */
    val key: String get() = tenDigits(line) + "|" + tenDigits(peer)
}
