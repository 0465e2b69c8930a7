package com.torrerio.app.calling

import org.webrtc.PeerConnection

/** Forwards media connection state changes to the engine. */
internal class CallEngineMediaStateHandler(private val receiver: CallEngine) : (PeerConnection.PeerConnectionState) -> Unit {
    /**
     * Calls the engine directly on the invoking thread, with no thread switch.
     */
    override fun invoke(state: PeerConnection.PeerConnectionState) {
        receiver.onMediaState(state)
    }
}
