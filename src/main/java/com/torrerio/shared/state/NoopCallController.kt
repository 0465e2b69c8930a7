package com.torrerio.shared.state

import com.torrerio.shared.model.Call
import com.torrerio.shared.model.SipConfig
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * No-op CallController. Keeps currentCall = null and ignores all dial/hangup calls,
 * so the Calls UI renders its idle state.
 */
class NoopCallController : CallController {
    /**
     * Starts null and is only ever set to null, so currentCall always reports idle.
     */
    private val _currentCall = MutableStateFlow<Call?>(null)
    override val currentCall: StateFlow<Call?> = _currentCall.asStateFlow()
    override suspend fun register(config: SipConfig) {}
    override suspend fun unregister() {}
    override suspend fun dial(e164: String, fromLeaseId: String) {}
    override suspend fun answer() {}
    /**
     * The only write repeats the initial null, which StateFlow does not re-emit to collectors.
     */
    override suspend fun hangup() { _currentCall.value = null }
    override fun setMuted(muted: Boolean) {}
    override fun setSpeaker(on: Boolean) {}
}
