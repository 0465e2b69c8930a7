package com.torrerio.app.calling

import android.util.Log
import kotlinx.coroutines.flow.update

/** The call is confirmed — apply the remote SDP and mark the call active; hang up if the SDP fails. */
internal suspend fun CallEngine.onConfirmed(call: SipCall, sdp: String?) {
    // Events for any call other than the one shown are ignored.
    if (_ui.value?.id != call.callId) return
    sdp?.let { raw ->
        runCatching { session?.accept(raw) }.onFailure { t ->
            Log.w("TorreRioCall", "answer sdp", t); ua.hangup(); finish("call_end_failed"); return
        }
    }
    // Keeps an existing connectedAt, so a repeated confirmation does not reset the call timer.
    _ui.update { it?.copy(phase = CallEngine.Phase.ACTIVE, connectedAt = it.connectedAt ?: System.currentTimeMillis()) }
    publish()
}
