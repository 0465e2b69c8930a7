/*
 * WebRtcMedia builds one lazily created PeerConnectionFactory and hands out Session objects, each
 * owning a microphone audio source, its track and an audio-only PeerConnection. A session runs
 * either as offerer, calling offer and then accept, or as answerer, calling answerTo, and
 * exchanges whole SDP strings with the other side. Both paths set the local description and then
 * wait, for up to five seconds, on the gathered deferred that the ICE observer completes, so the
 * returned SDP normally carries its candidates. Connection state changes go to the onState
 * callback, and close releases the connection and the source.
 */
package com.torrerio.app.calling

import android.content.Context
import kotlinx.coroutines.CompletableDeferred
import kotlinx.coroutines.withTimeoutOrNull
import org.webrtc.DataChannel
import org.webrtc.IceCandidate
import org.webrtc.MediaConstraints
import org.webrtc.MediaStream
import org.webrtc.PeerConnection
import org.webrtc.PeerConnectionFactory
import org.webrtc.RtpSender
import org.webrtc.SdpObserver
import org.webrtc.SessionDescription
import org.webrtc.audio.JavaAudioDeviceModule
import kotlin.coroutines.resume
import kotlin.coroutines.resumeWithException
import kotlinx.coroutines.suspendCancellableCoroutine

/**
 * Thin wrapper around Google WebRTC's PeerConnection that produces/consumes
 * **complete (non-trickle) SDP**: all ICE candidates are gathered before the
 * SDP is taken, so it is sent in one blob.
 *
 * The PeerConnectionFactory is created lazily on first use. Each call creates
 * its own [Session]; create once per call and [Session.close] when the call ends.
 */
class WebRtcMedia(context: Context) {

    /**
     * Uses the application context, because the factory built from it lives as long as this
     * object.
     */
    private val app = context.applicationContext

    /**
     * Built on the first session() call; lazy is synchronized by default, so concurrent first
     * calls still initialize WebRTC and build the factory once.
     */
    private val factory: PeerConnectionFactory by lazy {
        PeerConnectionFactory.initialize(
            PeerConnectionFactory.InitializationOptions.builder(app).createInitializationOptions()
        )
        // Hardware AEC/NS where the device supports it.
        val adm = JavaAudioDeviceModule.builder(app)
            .setUseHardwareAcousticEchoCanceler(JavaAudioDeviceModule.isBuiltInAcousticEchoCancelerSupported())
            .setUseHardwareNoiseSuppressor(JavaAudioDeviceModule.isBuiltInNoiseSuppressorSupported())
            .createAudioDeviceModule()
        // Every session's audio source and track come from this factory, so they all use the audio
        // device module above.
        PeerConnectionFactory.builder().setAudioDeviceModule(adm).createPeerConnectionFactory()
    }

    /**
     * Each call returns a new Session sharing the factory; onState is called from the
     * PeerConnection observer, not necessarily on the caller's thread.
     */
    fun session(onState: (PeerConnection.PeerConnectionState) -> Unit): Session =
        Session(factory, onState)

    class Session internal constructor(
        factory: PeerConnectionFactory,
        onState: (PeerConnection.PeerConnectionState) -> Unit,
    ) {
        private val source = factory.createAudioSource(MediaConstraints())
        private val track = factory.createAudioTrack("torrerio-mic", source)
        private val pc: PeerConnection
        private val sender: RtpSender
        // Completes once, when gathering finishes; later complete calls do nothing, so a second
        // offer in the same session will not wait again.
        private val gathered = CompletableDeferred<Unit>()

        init {
            // With an empty ICE server list there is no STUN or TURN, so only local host
            // candidates are gathered.
            val config = PeerConnection.RTCConfiguration(emptyList()).apply {
                sdpSemantics = PeerConnection.SdpSemantics.UNIFIED_PLAN
                bundlePolicy = PeerConnection.BundlePolicy.BALANCED
                rtcpMuxPolicy = PeerConnection.RtcpMuxPolicy.REQUIRE
                // Gathering once lets the gathering state reach COMPLETE, which the gathered
                // deferred depends on.
                continualGatheringPolicy = PeerConnection.ContinualGatheringPolicy.GATHER_ONCE
                // Gather UDP candidates only.
                tcpCandidatePolicy = PeerConnection.TcpCandidatePolicy.DISABLED
            }
            // createPeerConnection may return null, in which case the constructor throws
            // IllegalStateException.
            pc = factory.createPeerConnection(config, object : PeerConnection.Observer {
                override fun onIceGatheringChange(state: PeerConnection.IceGatheringState?) {
                    if (state == PeerConnection.IceGatheringState.COMPLETE) gathered.complete(Unit)
                }
                override fun onConnectionChange(newState: PeerConnection.PeerConnectionState) = onState(newState)
                override fun onIceConnectionChange(state: PeerConnection.IceConnectionState?) {}
                override fun onSignalingChange(state: PeerConnection.SignalingState?) {}
                override fun onIceCandidate(candidate: IceCandidate?) {}
                override fun onIceCandidatesRemoved(candidates: Array<out IceCandidate>?) {}
                override fun onAddStream(stream: MediaStream?) {}
                override fun onRemoveStream(stream: MediaStream?) {}
                override fun onDataChannel(channel: DataChannel?) {}
                override fun onRenegotiationNeeded() {}
                override fun onIceConnectionReceivingChange(receiving: Boolean) {}
            }) ?: error("WebRTC: no peer connection")
            // The track is added before any offer or answer, so the SDP contains an audio section;
            // the sender is kept for DTMF.
            sender = pc.addTrack(track, listOf("torrerio"))
        }

        /** Create an offer, wait for gathering, return the complete SDP. */
        suspend fun offer(): String {
            val sdp = create(isOffer = true)
            setLocal(sdp)
            // On timeout this yields null and the code goes on with whatever candidates were
            // gathered so far.
            withTimeoutOrNull(5_000) { gathered.await() }
            // The current local description includes the gathered candidates, unlike sdp, which is
            // used only if it is null.
            return pc.localDescription?.description ?: sdp.description
        }

        /** Set the remote offer and return our complete-SDP answer. */
        suspend fun answerTo(remoteOffer: String): String {
            // The remote offer must be in place before createAnswer can build a matching answer.
            setRemote(SessionDescription(SessionDescription.Type.OFFER, remoteOffer))
            val ans = create(isOffer = false)
            setLocal(ans)
            withTimeoutOrNull(5_000) { gathered.await() }
            return pc.localDescription?.description ?: ans.description
        }

        /** Apply the remote answer to our pending offer. */
        suspend fun accept(remoteAnswer: String) {
            // Ignored unless one of our offers is awaiting an answer.
            if (pc.signalingState() != PeerConnection.SignalingState.HAVE_LOCAL_OFFER) return
            setRemote(SessionDescription(SessionDescription.Type.ANSWER, remoteAnswer))
        }

        // Disabling the track mutes it without renegotiation, since the track stays attached to
        // the sender.
        fun setMuted(muted: Boolean) { track.setEnabled(!muted) }

        /** Send a DTMF tone through the audio sender; false when DTMF is unavailable. */
        fun dtmf(tone: Char): Boolean {
            val s = sender.dtmf() ?: return false
            // Each tone lasts 120 ms with a 70 ms gap; the result says whether the tone was
            // queued.
            return s.insertDtmf(tone.toString(), 120, 70)
        }

        // Each dispose is wrapped separately, so a failure in the first still lets the second run.
        fun close() {
            runCatching { pc.dispose() }
            runCatching { source.dispose() }
        }

        // --- internals ---
        private suspend fun create(isOffer: Boolean): SessionDescription = suspendCancellableCoroutine { cont ->
            val obs = object : SdpObserver {
                override fun onCreateSuccess(sdp: SessionDescription) { cont.resume(sdp) }
                override fun onCreateFailure(error: String?) {
                    // The failure is thrown to whoever awaits offer or answerTo.
                    cont.resumeWithException(IllegalStateException("create: $error"))
                }
                override fun onSetSuccess() {}
                override fun onSetFailure(error: String?) {}
            }
            val mc = MediaConstraints().apply {
                // Asks to receive audio from the remote side in both offers and answers.
                mandatory.add(MediaConstraints.KeyValuePair("OfferToReceiveAudio", "true"))
            }
            if (isOffer) pc.createOffer(obs, mc) else pc.createAnswer(obs, mc)
        }

        private suspend fun setLocal(sdp: SessionDescription) = suspendCancellableCoroutine<Unit> { cont ->
            pc.setLocalDescription(setObserver(cont), sdp)
        }

        private suspend fun setRemote(sdp: SessionDescription) = suspendCancellableCoroutine<Unit> { cont ->
            pc.setRemoteDescription(setObserver(cont), sdp)
        }

        // One observer type serves both setLocal and setRemote; a failure to set a description is
        // raised as IllegalStateException to the caller.
        private fun setObserver(cont: kotlinx.coroutines.CancellableContinuation<Unit>) = object : SdpObserver {
            override fun onSetSuccess() { cont.resume(Unit) }
            override fun onSetFailure(error: String?) {
                cont.resumeWithException(IllegalStateException("set: $error"))
            }
            override fun onCreateSuccess(sdp: SessionDescription?) {}
            override fun onCreateFailure(error: String?) {}
        }
    }
}
