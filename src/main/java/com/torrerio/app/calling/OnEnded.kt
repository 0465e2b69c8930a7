package com.torrerio.app.calling

/** The current call ended — finish it with the matching end reason. */
internal suspend fun CallEngine.onEnded(call: SipCall, reason: EndReason) {
    // Ends for other calls are ignored, so they cannot close the shown call.
    if (_ui.value?.id == call.callId) finish(endKey(call, reason))
}
