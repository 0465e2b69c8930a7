package com.torrerio.app.calling

import kotlinx.coroutines.delay

// Re-register at 80% of the granted lifetime (at least 20s).
internal class RegisterRefresh(
    private val granted: Int,
    private val agent: SipUserAgent,
) {
    suspend fun run() {
        // For example, 3600s granted refreshes after 2880s; 20s granted waits 20s, not 16s.
        delay(((granted * 0.8).toLong().coerceAtLeast(20)) * 1000L)
        agent.regAuthTried = false
        agent.sendRegister()
    }
}
