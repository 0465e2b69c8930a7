package com.torrerio.shared.state

import com.torrerio.shared.model.Call
import com.torrerio.shared.model.SipConfig
import kotlinx.coroutines.flow.StateFlow

/**
 * Operations return Unit, so callers follow call progress only through currentCall; the mute and
 * speaker toggles are the only non-suspending members.
 */
interface CallController {
    /** Current call state. Null when idle. */
    val currentCall: StateFlow<Call?>

    /** (Re)register with the SIP provider. */
    suspend fun register(config: SipConfig)

    /** Unregister from the SIP provider. */
    suspend fun unregister()

    /** Place an outgoing call to [e164] from the lease [fromLeaseId]. */
    suspend fun dial(e164: String, fromLeaseId: String)

    /** Answer the active incoming call. */
    suspend fun answer()

    /** Hang up the active call. */
    suspend fun hangup()

    /** Toggle mic mute. */
    fun setMuted(muted: Boolean)

    /** Toggle speakerphone. */
    fun setSpeaker(on: Boolean)
}
