package com.torrerio.app.calling

import android.content.Context
import android.util.Log
import com.torrerio.shared.model.Call
import com.torrerio.shared.model.CallState
import com.torrerio.shared.model.Direction
import com.torrerio.shared.model.GroupMember
import com.torrerio.shared.model.MemberState
import com.torrerio.shared.model.PhoneNumber
import com.torrerio.shared.model.SipConfig
import com.torrerio.shared.repository.NumberRepository
import com.torrerio.shared.repository.SipRepository
import com.torrerio.shared.state.CallController
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.first
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.withTimeoutOrNull
import okhttp3.OkHttpClient
import org.webrtc.PeerConnection

/**
 * Runs the SIP account and coordinates each call with its media and audio.
 *
 * ## Threading
 *
 * All call work runs on one single-parallelism dispatcher, so two state
 * transitions never interleave. Transport events are posted to that
 * dispatcher rather than handled on the thread that reported them.
 *
 * The WebRTC offer is created *before* the INVITE leaves.
 */
class CallEngine(
    internal val context: Context,
    internal val sipRepo: SipRepository,
    private val numbers: NumberRepository,
) : CallController {

    /** Every line on the account. */
    private val _groupLines = MutableStateFlow<List<GroupMember>>(emptyList())
    val groupLines: StateFlow<List<GroupMember>> = _groupLines.asStateFlow()

    /** The account group's note. */
    private val _groupNote = MutableStateFlow<String?>(null)
    val groupNote: StateFlow<String?> = _groupNote.asStateFlow()

    /** The account's line state. */
    private val _lineState = MutableStateFlow(MemberState.STANDBY)
    val lineState: StateFlow<MemberState> = _lineState.asStateFlow()
    private val _minutesBackAt = MutableStateFlow<String?>(null)
    val minutesBackAt: StateFlow<String?> = _minutesBackAt.asStateFlow()

    /** Lines on standby, which can place a call. */
    fun callableLines(): List<GroupMember> =
        _groupLines.value.filter { it.state == MemberState.STANDBY }

    /** Note and name of the line [e164], or null when the account has fewer than two lines. */
    fun lineLabel(e164: String?): String? {
        // One number needs no labelling.
        val lines = _groupLines.value
        if (e164 == null || lines.size < 2) return null
        val line = lines.find { it.e164 == e164 } ?: return null
        // Null parts are dropped: note "Work" and display null give "Work"; both null give an
        // empty string, not null.
        return listOfNotNull(line.note, line.display).joinToString(" ")
    }

    /** Mark the line [oid] as the default. */
    fun markDefault(oid: Long) {
        // Exactly the matching line becomes default and all others are cleared; an unknown [oid]
        // clears every default.
        _groupLines.update { lines -> lines.map { it.copy(isDefault = it.oid == oid) } }
    }

    /**
     * One thread at a time is not one call at a time: a coroutine can still interleave with others
     * at each suspension point, which is why call steps re-check the call's id and phase after
     * suspending.
     */
    private val engine = Dispatchers.Default.limitedParallelism(1)
    private val scope = CoroutineScope(SupervisorJob() + engine)

    // No read timeout on the long-lived SIP connection.
    private val http = OkHttpClient.Builder()
        .readTimeout(0, TimeUnit.MILLISECONDS)
        .build()

    internal val ua = SipUserAgent(http, SipEvents())
    private val media = WebRtcMedia(context)
    internal val audio = CallAudio(context)

    internal val _ui = MutableStateFlow<Ui?>(null)
    /** The call currently occupying the phone (or its final screen), if any. */
    val ui: StateFlow<Ui?> = _ui.asStateFlow()

    internal val _online = MutableStateFlow(Online.OFF)
    /** Registration state of the SIP account. */
    val online: StateFlow<Online> = _online.asStateFlow()

    /** The current call in the shared model's terms. */
    private val _currentCall = MutableStateFlow<Call?>(null)
    override val currentCall: StateFlow<Call?> = _currentCall.asStateFlow()

    /** Whether a call is in progress; its final screen does not count. */
    val inCall: Boolean get() = _ui.value?.let { it.phase != Phase.ENDED } == true

    // What the media layer needs to outlive a single call: the offer an
    // incoming call arrived with, and the connection carrying the current one.
    internal var pendingOffer: String? = null
    internal var session: WebRtcMedia.Session? = null

    /** Whether the account should be online at all. */
    internal var wantOnline = false

    /** The job bringing the account online, started by [goOnline]. */
    private var configJob: Job? = null

    /** Apply the account's configuration to every surface that shows it. */
    internal fun account(cfg: SipConfig) {
        _groupLines.value = cfg.lines
        _groupNote.value = cfg.groupNote
        _lineState.value = cfg.state
        _minutesBackAt.value = cfg.minutesBackAt
    }

    /** Re-read the account configuration unless it is already being loaded. */
    fun refreshState() {
        // A running online job loads the configuration itself.
        if (!wantOnline || configJob?.isActive == true) return
        scope.launch {
            sipRepo.sipConfig().getOrNull()?.let(::account)
        }
    }

    /** Bring the account onto the network and keep it there. */
    fun goOnline() {
        scope.launch {
            wantOnline = true
            // Repeated calls start at most one online job.
            if (configJob?.isActive == true) return@launch
            configJob = scope.launch { runOnlineConfig(this@CallEngine) }
        }
    }

    /**
     * Take the device off the air: stop the transport and empty every
     * surface that described this session.
     */
    fun goOffline() {
        scope.launch {
            wantOnline = false
            configJob?.cancel()
            ua.stop()
            _groupLines.value = emptyList()
            _groupNote.value = null
            _lineState.value = MemberState.STANDBY
            _minutesBackAt.value = null
            // Only a call in progress is ended; a final screen already up is left to clearLater.
            if (inCall) finish(null)
        }
    }

    /** Pick up changes made to the account or its lines. */
    fun reloadAccount() {
        scope.launch {
            if (!wantOnline) return@launch
            // Cancelling first keeps the online job from starting the user agent again alongside
            // the restart below.
            configJob?.cancel()
            sipRepo.sipConfig().getOrNull()?.let { cfg ->
                account(cfg)
                ua.start(cfg)
            }
        }
    }

    /** Reconnect at once after a network change. */
    fun networkChanged() {
        if (wantOnline) ua.reconnectNow()
    }

    /** Start the user agent with [config]. */
    override suspend fun register(config: SipConfig) {
        // wantOnline is written on the engine dispatcher, where the other writers run.
        withContext(engine) { wantOnline = true }
        ua.start(config)
    }

    /** Go offline. */
    override suspend fun unregister() = goOffline()

    /** Place an outbound call to [dest] from the lease [fromLeaseId], or as [from] when given. */
    fun startCall(dest: String, fromLeaseId: String?, from: String? = null) {
        scope.launch { placeCall(dest, fromLeaseId, from) }
    }

    fun answerCall() {
        scope.launch { answer() }
    }

    fun endCall() {
        scope.launch { hangup() }
    }

    /** The microphone permission was refused before the phone was picked up. */
    fun declineWithoutMicrophone() {
        scope.launch {
            val current = _ui.value ?: return@launch
            if (current.phase != Phase.INCOMING) return@launch
            CallAlerts.noteDeclined(current.peer)
            // Setting the microphone reason first means a later finish() for this call returns at
            // its ENDED check and cannot replace that reason.
            finish("call_end_mic")
            ua.hangup(486)
        }
    }

    /** An outgoing call could not start because the microphone was unavailable. */
    fun failWithoutMicrophone(dest: String) {
        scope.launch {
            // An active call is never overwritten by this failure screen.
            if (inCall) return@launch
            _ui.value = Ui(
                id = SipMessage.newId(),
                peer = dest,
                outgoing = true,
                phase = Phase.ENDED,
                endKey = "call_end_mic",
            )
            publish()
            // Non-null: assigned just above with no suspension in between.
            clearLater(_ui.value!!.id)
        }
    }

    override suspend fun dial(e164: String, fromLeaseId: String) = withContext(engine) {
        placeCall(e164, fromLeaseId)
    }

    /** Build the media offer and send the INVITE, from [from] or the number leased as [fromLeaseId]. */
    private suspend fun placeCall(dest: String, fromLeaseId: String?, from: String? = null) {
        if (inCall) return
        val id = SipMessage.newId()
        _ui.value = Ui(id, dest, outgoing = true, phase = Phase.DIALING, line = from)
        publish()

        // Not registered yet: bring the account online and wait briefly for it.
        if (_online.value != Online.ONLINE) {
            goOnline()
            // Waits at most 8 s; FAILED ends the wait early, and a timeout leaves the state not
            // ONLINE, so the next checks end the call as offline.
            withTimeoutOrNull(8_000) { _online.first { it == Online.ONLINE || it == Online.FAILED } }
            // The wait above suspends, so the call may have been hung up or replaced meanwhile;
            // only the same call still in DIALING may go on.
            if (_ui.value?.id != id || _ui.value?.phase != Phase.DIALING) return
            if (_online.value != Online.ONLINE) { finish("call_end_offline"); return }
        }

        audio.start()
        val s = media.session(::onMediaState).also { session = it }
        val offer = try {
            s.offer()
        } catch (t: Throwable) {
            Log.w(TAG, "offer failed", t)
            return finish("call_end_failed")
        }
        // A hangup while the offer was being built has already run finish(); sending the INVITE
        // now would ring a call nobody is on.
        if (_ui.value?.id != id || _ui.value?.phase != Phase.DIALING) return

        try {
            // An explicit [from] wins over the lease; callerNumber may still give null.
            val caller = from ?: callerNumber(fromLeaseId)
            // The lookup suspends as well, so the same call must still be DIALING before the INVITE.
            if (_ui.value?.id != id || _ui.value?.phase != Phase.DIALING) return
            ua.invite(id, dest, caller, offer)
        } catch (t: Throwable) {
            Log.w(TAG, "invite failed", t)
            finish("call_end_offline")
        }
    }

    /** Answer the pending incoming call: build the media answer, then answer the SIP INVITE. */
    override suspend fun answer() = withContext(engine) {
        val ui = _ui.value ?: return@withContext
        val offer = pendingOffer
        if (ui.phase != Phase.INCOMING || offer == null) return@withContext

        audio.stopRinging()
        CallNotifications.cancelIncoming(context)
        // Moving off INCOMING before the first suspension makes a second answer() return at the
        // phase check.
        _ui.value = ui.copy(phase = Phase.CONNECTING)
        publish()
        audio.start()

        val s = media.session(::onMediaState).also { session = it }
        val answer = try {
            s.answerTo(offer)
        } catch (t: Throwable) {
            Log.w(TAG, "answer failed", t)
            // 488 Not Acceptable Here — the honest answer for media we could
            // not build.
            ua.hangup(488)
            return@withContext finish("call_end_failed")
        }
        // Same re-check as in placeCall: building the answer suspends, and a hangup meanwhile must
        // not be followed by a 200 answer.
        if (_ui.value?.id != ui.id || _ui.value?.phase != Phase.CONNECTING) return@withContext
        ua.answer(answer)
        // The timer starts when we answered, unless it is already running.
        _ui.update { it?.copy(phase = Phase.ACTIVE, connectedAt = it.connectedAt ?: System.currentTimeMillis()) }
        publish()
    }

    /** End the call — or dismiss this screen, once there is no longer a call. */
    override suspend fun hangup() = withContext(engine) {
        val ui = _ui.value ?: return@withContext
        // A second hangup on the final screen dismisses it at once, without waiting for
        // clearLater.
        if (ui.phase == Phase.ENDED) {
            _ui.value = null
            publish()
            return@withContext
        }
        if (ui.phase == Phase.INCOMING) CallAlerts.noteDeclined(ui.peer)
        // 486 is SIP Busy Here, used both to decline and to end.
        ua.hangup(486)
        finish(null)
    }

    override fun setMuted(muted: Boolean) {
        scope.launch {
            session?.setMuted(muted)
            _ui.update { it?.copy(muted = muted) }
        }
    }

    override fun setSpeaker(on: Boolean) {
        scope.launch {
            audio.setSpeaker(on)
            _ui.update { it?.copy(speaker = on) }
        }
    }

    fun dtmf(tone: Char) {
        scope.launch { session?.dtmf(tone) }
    }

    // ── Transport events ──────────────────────────────────────────────────────

    /** Transport callbacks only post work onto the engine's dispatcher. */
    private inner class SipEvents : SipUserAgent.Listener {
        override fun onRegistration(state: RegState, detail: String) {
            // StateFlow value writes are thread-safe, so this one is set directly on the reporting
            // thread.
            _online.value = when (state) {
                RegState.OFF -> Online.OFF
                RegState.CONNECTING -> Online.CONNECTING
                RegState.REGISTERED -> Online.ONLINE
                RegState.FAILED -> Online.FAILED
            }
            Log.i(TAG, "registration: $state $detail")
            // Authentication was refused.
            if (state == RegState.FAILED && (detail == "auth" || detail.startsWith("403"))) {
                scope.launch { this@CallEngine.onRegistration() }
            }
        }

        // The server said the account changed.
        override fun onAccountChanged() {
            Log.i(TAG, "server says the account changed")
            scope.launch { this@CallEngine.onAccountChanged() }
        }

        override fun onIncoming(call: SipCall, offer: String) {
            scope.launch { this@CallEngine.onIncoming(offer, call) }
        }

        override fun onProgress(call: SipCall, sdp: String?) {
            scope.launch { this@CallEngine.onProgress(call, sdp) }
        }

        override fun onConfirmed(call: SipCall, sdp: String?) {
            scope.launch { this@CallEngine.onConfirmed(call, sdp) }
        }

        override fun onEnded(call: SipCall, reason: EndReason) {
            scope.launch { this@CallEngine.onEnded(call, reason) }
        }

        // The far end renegotiated mid-call.
        override fun onReOffer(call: SipCall, offer: String) {
            scope.launch { this@CallEngine.onReOffer(offer) }
        }
    }

    /** Tear down the call's media and show its final screen with [endKey]. */
    internal suspend fun finish(endKey: String?) {
        val ui = _ui.value ?: return
        if (ui.phase == Phase.ENDED) return
        audio.stopRinging()
        CallNotifications.cancelIncoming(context)
        session?.close(); session = null
        pendingOffer = null
        audio.stop()

        // A null reason on an incoming call that was never answered becomes "call_end_missed";
        // otherwise null stays null and the screen gets the short delay.
        val endKey = endKey ?: (if (!ui.outgoing && ui.phase == Phase.INCOMING) "call_end_missed" else null)

        _ui.value = ui.copy(phase = Phase.ENDED, endKey = endKey)
        publish()
        clearLater(ui.id)
    }

    /** Leave the final screen up briefly, then dismiss it. */
    private fun clearLater(id: String) {
        scope.launch {
            // 4 s when a reason is shown, 1.8 s otherwise.
            delay(if (_ui.value?.endKey != null) 4_000 else 1_800)
            // Only the call this timer was started for is cleared, and only while it still shows
            // its final screen; a new call placed during the delay is left alone.
            if (_ui.value?.id == id && _ui.value?.phase == Phase.ENDED) {
                _ui.value = null
                publish()
            }
        }
    }

    /**
     * Push the current call into the shared engine's state model, so the
     * in-call surface can observe calling through one vocabulary.
     */
    internal fun publish() {
        _currentCall.value = _ui.value?.let { ui ->
            Call(
                id = ui.id,
                peerNumber = ui.peer,
                direction = if (ui.outgoing) Direction.OUTBOUND else Direction.INBOUND,
                state = when (ui.phase) {
                    // Answering (CONNECTING) is reported as DIALING in the shared model.
                    Phase.DIALING, Phase.CONNECTING -> CallState.DIALING
                    Phase.RINGING_OUT, Phase.INCOMING -> CallState.RINGING
                    Phase.ACTIVE -> CallState.ACTIVE
                    Phase.ENDED -> CallState.ENDED
                },
                null,
            )
        }
    }

    /** The number leased as [leaseId], or the first of the member's numbers when none matches. */
    private suspend fun callerNumber(leaseId: String?): String? {
        // A failed lookup counts as no numbers. No matching lease falls back to the first number;
        // an empty list gives null.
        val mine: List<PhoneNumber> = numbers.myNumbers().getOrNull() ?: emptyList()
        return (mine.find { it.leaseId == leaseId } ?: mine.firstOrNull())?.e164
    }

    /** The final-screen key for why [call] ended, or null when no reason is shown. */
    internal fun endKey(call: SipCall, r: EndReason): String? = when {
        // A lost network ends any call.
        r.detail == "network" -> "call_end_network"

        // No final response, or the request was cancelled.
        r.code == 0 || r.code == 487 -> null

        // Incoming calls show no reason.
        !call.outgoing -> null

        r.code == 403 && r.detail.contains("Minutes", true) -> "call_end_minutes"
        r.code == 403 && r.detail.contains("Daily", true) -> "call_end_daily"
        r.code == 403 || r.code == 603 -> "call_end_refused"
        r.code == 404 || r.code == 484 || r.code == 604 -> "call_end_notfound"
        r.code == 408 || r.code == 480 -> "call_end_noanswer"
        r.code == 486 || r.code == 600 -> "call_end_busy"
        r.code in 500..599 -> "call_end_unavailable"
        else -> "call_end_failed"
    }

    internal fun onMediaState(s: PeerConnection.PeerConnectionState) {
        Log.i(TAG, "media: $s")
        when (s) {
            // A failed connection ends the call.
            PeerConnection.PeerConnectionState.FAILED -> scope.launch {
                // A late FAILED after the call already ended is ignored.
                if (!inCall) return@launch
                ua.hangup()
                finish("call_end_network")
            }
            else -> Unit
        }
    }

    // ── State ─────────────────────────────────────────────────────────────────

    enum class Online { OFF, CONNECTING, ONLINE, FAILED }

    enum class Phase { DIALING, RINGING_OUT, INCOMING, CONNECTING, ACTIVE, ENDED }

    data class Ui(
        val id: String,
        val peer: String,
        val outgoing: Boolean,
        val phase: Phase,
        val connectedAt: Long? = null,
        val muted: Boolean = false,
        val speaker: Boolean = false,
        val endKey: String? = null,
        /** The line shown for the call, if any. */
        val line: String? = null,
    )

    companion object {
        private const val TAG = "TorreRioCall"
    }
}
