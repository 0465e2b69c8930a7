package com.torrerio.app.calling

import android.util.Log
import kotlinx.coroutines.flow.update

/** Call progress — apply any early-media SDP and move from dialing to ringing. */
internal suspend fun CallEngine.onProgress(call: SipCall, sdp: String?) {
    if (_ui.value?.id != call.callId) return
    // Failure here is only logged; the call goes on, unlike a failed confirmation.
    sdp?.let { raw -> runCatching { session?.accept(raw) }.onFailure { t -> Log.w("TorreRioCall", "early media", t) } }
    // Only DIALING advances; any later phase stays as it is.
    _ui.update { if (it?.phase == CallEngine.Phase.DIALING) it.copy(phase = CallEngine.Phase.RINGING_OUT) else it }
    publish()
}
