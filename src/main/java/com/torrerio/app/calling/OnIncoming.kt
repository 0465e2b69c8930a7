package com.torrerio.app.calling

/**
 * An inbound call arrived. Only one call at a time — while in a call the new one gets a 486.
 * Otherwise store the offer, ring and show the incoming-call notification.
 */
internal suspend fun CallEngine.onIncoming(offer: String, call: SipCall) {
    // 486 is SIP Busy Here; the current call is left untouched.
    if (inCall) {
        ua.hangup(486); return
    }
    // Stored so the offer can be answered later.
    pendingOffer = offer
    _ui.value = CallEngine.Ui(id = call.callId, peer = call.peer, outgoing = false,
        phase = CallEngine.Phase.INCOMING, line = call.line)
    publish()
    audio.ring()
    CallNotifications.showIncoming(context, call.peer, lineLabel(call.line))
}
