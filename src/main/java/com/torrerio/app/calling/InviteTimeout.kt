package com.torrerio.app.calling

import kotlinx.coroutines.delay

// An outgoing call nobody answers within 32s is dropped.
internal class InviteTimeout(
    private val call: SipCall,
    private val agent: SipUserAgent,
) {
    suspend fun run() {
        delay(32_000L)
        // Only a call still CALLING is ended; other states are untouched.
        if (call.state == SipCall.State.CALLING)
            agent.end(call, EndReason(408, false))
    }
}
