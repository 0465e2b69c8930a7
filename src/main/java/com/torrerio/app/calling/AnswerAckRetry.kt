package com.torrerio.app.calling

import kotlinx.coroutines.delay

// Retransmits the 200 OK with doubling backoff (capped at 4s) while the call
// still waits for its ACK; past 32s with no ACK, hang up.
internal class AnswerAckRetry(
    private val call: SipCall,
    private val agent: SipUserAgent,
    private val ok: SipMessage,
) {
    suspend fun run() {
        var elapsed = 0L
        var interval = 500L
        // Sends happen at 0.5, 1.5, 3.5 and 7.5s, then every 4s; after the send at 35.5s the loop
        // ends.
        while (elapsed < 32_000 && call.state == SipCall.State.ANSWERING) {
            delay(interval); elapsed += interval
            // The ACK may arrive during the sleep, so the state is checked again.
            if (call.state == SipCall.State.ANSWERING) agent.send(ok)
            interval = minOf(interval * 2, 4000)
        }
        if (call.state == SipCall.State.ANSWERING) {
            agent.send(agent.inDialog(call, "BYE"))
            agent.end(call, EndReason(0, false, "no ACK"))
        }
    }
}
