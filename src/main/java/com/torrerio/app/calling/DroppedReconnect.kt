package com.torrerio.app.calling

import kotlinx.coroutines.delay

// The connection dropped: redial after `wait` seconds if a connection is
// still wanted.
internal class DroppedReconnect(
    private val wait: Int,
    private val agent: SipUserAgent,
) {
    suspend fun run() {
        // `wanted` is read after the wait, so withdrawing it cancels the redial.
        delay(wait * 1000L)
        if (agent.wanted) agent.connect()
    }
}
