package com.torrerio.app.calling

// Runs the block only while the socket generation is still the one it was
// created for, so work queued for an old socket is dropped after a reconnect.
internal class GenerationGuard(
    private val gen: Int,
    private val agent: SipUserAgent,
    private val block: () -> Unit,
) {
    fun run() {
        // Checked when run, not when created, so work queued before a reconnect is skipped.
        if (gen != agent.socketGen) return
        block()
    }
}
