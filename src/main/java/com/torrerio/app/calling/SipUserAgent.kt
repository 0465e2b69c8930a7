/*
 * Runs a SIP client that handles one call at a time over a single WebSocket. connect() opens the
 * socket and, once it is open, sends a REGISTER. receive() handles every inbound frame: responses
 * are routed by CSeq method and Call-ID to the registration, keepalive or outbound-INVITE
 * handlers, and requests go to onRequest(). Public entry points either launch onto, or switch to,
 * one single-thread dispatcher, so the shared fields (call, reOffer, socket, socketGen,
 * registration counters and jobs) are only changed on that thread. Socket callbacks carry the
 * generation number taken at connect time and are ignored once socketGen moves on. Each call moves
 * through SipCall states and is reported finished at most once, through end().
 */
package com.torrerio.app.calling

import android.util.Log
import com.torrerio.shared.model.SipConfig
import java.util.UUID
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.Response
import okhttp3.WebSocket
import okhttp3.WebSocketListener
import okio.ByteString

/**
 * A SIP user agent over WebSocket. Registers for inbound calls and
 * originates outbound ones, one call at a time. Call setup, auth, keepalive
 * and re-registration run here; media is left to the [Listener] callbacks
 * and [answer]/[answerReOffer]/[hangup].
 *
 * Every state mutation runs on one single-thread dispatcher, so inbound
 * frames, connection drops and API calls never interleave.
 */
class SipUserAgent(
    private val http: OkHttpClient,
    private val listener: Listener,
) {
    /**
     * The shown code calls these only from coroutines on the SIP dispatcher, inside the state
     * handlers, so a slow callback delays every later frame and timer.
     */
    interface Listener {
        /** An incoming call: [offer] is the caller's SDP; [answer] or
         * [hangup] follows. */
        fun onIncoming(call: SipCall, offer: String)

        /** 180 Ringing/183: [sdp] is the early answer, nullable. */
        fun onProgress(call: SipCall, sdp: String?)

        /** Call connected: [sdp] is the far side's answer to our offer
         * (or, for an incoming call, the ACK's body - nullable). */
        fun onConfirmed(call: SipCall, sdp: String?)

        /** Call over, from either side. */
        fun onEnded(call: SipCall, reason: EndReason)

        /** A mid-call re-INVITE: [offer] is the far side's new SDP, to be
         * answered through [answerReOffer]. */
        fun onReOffer(call: SipCall, offer: String)

        /** The account changed: SIP NOTIFY check-sync. */
        fun onAccountChanged()

        /** SIP registration transitions. */
        fun onRegistration(state: RegState, detail: String)
    }

    /**
     * One daemon thread backs every coroutine here. Because it is a single thread, the mutable
     * fields below need no locks. Because it is a daemon, it does not keep the process alive.
     */
    private val dispatcher: ExecutorCoroutineDispatcher =
        Executors.newSingleThreadExecutor { r ->
            Thread(r, "torrerio-sip").apply { isDaemon = true }
        }.asCoroutineDispatcher()
    /**
     * SupervisorJob keeps one child that throws, such as a timer or handler, from cancelling the
     * scope and all other jobs with it.
     */
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)

    companion object {
        // Sent in the User-Agent header of the REGISTER, OPTIONS, CANCEL and in-dialog requests
        // built here, and in every response.
        const val USER_AGENT = "TorreRio Android"
        private const val TAG = "TorreRioSip"
        // Advertised in REGISTER and INVITE, in 200s to OPTIONS, answers and re-offers, and in 405
        // replies.
        private const val ALLOW = "INVITE,ACK,CANCEL,BYE,OPTIONS,INFO,NOTIFY,UPDATE"
        // Requested registration lifetime in seconds. onOpen resets regExpires to this value;
        // stop() sets regExpires to 0 to unregister.
        private const val EXPIRES = 600
    }

    /**
     * Read by dropped(), stop(), reconnectNow() and the refresh and retry timers to decide whether
     * to reconnect or re-register.
     */
    internal var wanted = false // user wants the account live
    /**
     * Null until start(). Without it, connect(), sendRegister() and the keepalive return early,
     * and invite() and digest() throw.
     */
    private var config: SipConfig? = null

    // Exactly one dialog at a time.
    private var call: SipCall? = null
    /**
     * The far side's re-INVITE waiting for answerReOffer(). While it is set, another re-INVITE
     * gets 491. end() clears it when its call ends.
     */
    private var reOffer: SipMessage? = null

    // ---- transport ---------------------------------------------------------

    private var socket: WebSocket? = null
    /**
     * connect() also takes a new value, and dropped() bumps it too, so on() discards any callback
     * captured with an older value.
     */
    internal var socketGen = 0 // bumped on purpose-close so stale callbacks die
    /**
     * Next reconnect delay in seconds: 1, 2, 4, 8, 16, then capped at 30. It returns to 1 after a
     * successful open or in reconnectNow().
     */
    private var backoffSec = 1
    private var reconnect: Job? = null

    // ---- registration ------------------------------------------------------

    private var regState = RegState.OFF
    /**
     * Call-ID shared by every REGISTER on one socket. receive() routes a REGISTER response only if
     * it carries this id, and onOpen picks a fresh one for each socket.
     */
    private var regCallId = SipMessage.newId()
    /**
     * Incremented by each sendRegister(). For example, after an unauthenticated REGISTER with CSeq
     * 1 and an authenticated retry with CSeq 2, a late response for CSeq 1 is ignored.
     */
    private var regCseq = 0
    /**
     * The same From tag is used on every REGISTER for the agent's lifetime.
     */
    private val regFromTag = SipMessage.newId(10)
    /**
     * Expiry placed in the REGISTER. A value of 0 means unregister, and in that case a 200 neither
     * marks the line REGISTERED nor schedules a refresh.
     */
    private var regExpires = EXPIRES
    /**
     * Allows only one digest retry per registration attempt; a further challenge while this is set
     * fails the registration.
     */
    internal var regAuthTried = false
    private var regRefresh: Job? = null
    private var keepalive: Job? = null
    /**
     * Call-ID of the outstanding OPTIONS ping. receive() clears it when a response with that
     * Call-ID arrives; if it is still set when the keepalive loop checks, the link is treated as
     * lost.
     */
    private var keepaliveCallId: String? = null

    /**
     * Random host under the reserved .invalid domain, used in every Via and in contactUri(). It
     * stays the same for the agent's lifetime.
     */
    private val viaHost = SipMessage.newId(12) + ".invalid"
    /**
     * Random user part of contactUri(). onRegisterResponse finds our own binding among the 200's
     * Contacts by searching for this string.
     */
    private val contactUser = SipMessage.newId(8)
    /**
     * Sent as +sip.instance in the REGISTER Contact. It stays the same for the agent's lifetime.
     */
    private val instanceId = UUID.randomUUID().toString()

    // ---- public API (any thread) -------------------------------------------

    /** Bring the line up. Reconnects only if the account changed or there is no socket. */
    fun start(cfg: SipConfig) {
        // Returns immediately; the work runs later on the dispatcher, in submission order with
        // other API calls.
        scope.launch {
            // The first start(), when config is still null, counts as a change. After that, only a
            // new username, password or WebSocket URL counts.
            val changed = config?.let {
                it.username != cfg.username || it.password != cfg.password || it.wssUrl != cfg.wssUrl
            } ?: true
            config = cfg
            wanted = true
            // With an unchanged account and a live socket nothing is sent, because connect() would
            // tear down the current socket and registration.
            if (changed || socket == null) connect()
        }
    }

    /** Unregister and power the WebSocket down. */
    fun stop() {
        scope.launch {
            wanted = false
            reconnect?.cancel()
            regRefresh?.cancel()
            keepalive?.cancel()
            val c = call
            // An active call is torn down first (CANCEL, BYE or a decline, depending on its state)
            // while the socket can still carry the message.
            if (c != null) hangupNow(c, 486)
            // Unregisters only when actually registered. Expires 0 asks the registrar to drop the
            // binding, and the 200 for it takes the regExpires==0 path in onRegisterResponse.
            if (regState == RegState.REGISTERED && socket != null) {
                regExpires = 0
                regAuthTried = false
                sendRegister()
                // Gives the un-REGISTER up to 800 ms before the socket closes. The dispatcher
                // thread is free during this wait, so frames and a start() can run in between.
                delay(800)
                // start() may have run during the wait; the line is wanted again, so bring it up.
                if (wanted) {
                    // connect() replaces the socket, and the new onOpen restores the full expiry,
                    // so the line registers again normally.
                    connect()
                    return@launch
                }
            }
            // Bumped before closing so this socket's onClosed is ignored and not treated as a
            // drop, which would reconnect.
            socketGen++
            socket?.close(1000, "bye")
            socket = null
            setReg(RegState.OFF, "")
        }
    }

    /** Network came back: retry now instead of waiting out the backoff. */
    fun reconnectNow() {
        scope.launch {
            // connect() replaces the socket without ending the current call, so nothing happens
            // while a call exists or when the line is not wanted.
            if (wanted && call == null) {
                // Resets the backoff so a later drop starts again at 1 s.
                backoffSec = 1
                connect()
            }
        }
    }

    /**
     * Cancels the timers and any current socket, then opens a new WebSocket whose callbacks are
     * all tagged with this connection's generation. The REGISTER is sent only from onOpen. Call it
     * only on the dispatcher thread.
     */
    internal fun connect() {
        val cfg = config ?: return
        reconnect?.cancel()
        regRefresh?.cancel()
        keepalive?.cancel()
        keepaliveCallId = null
        // Every callback below captures gen. Incrementing socketGen first makes callbacks from the
        // socket cancelled next line into no-ops.
        val gen = ++socketGen
        socket?.cancel()
        setReg(RegState.CONNECTING, "")
        // Offer the `sip` WebSocket subprotocol.
        val req = Request.Builder().url(cfg.wssUrl)
            .header("Sec-WebSocket-Protocol", "sip")
            .build()
        socket = http.newWebSocket(req, object : WebSocketListener() {
            // A fresh socket gets a fresh registration: a new Call-ID, CSeq starting from 0, the
            // full expiry, and the auth retry re-armed.
            override fun onOpen(ws: WebSocket, response: Response) = on(gen) {
                backoffSec = 1
                regCallId = SipMessage.newId()
                regCseq = 0
                regExpires = EXPIRES
                regAuthTried = false
                sendRegister()
            }

            override fun onMessage(ws: WebSocket, text: String) = on(gen) { receive(text) }

            // Binary frames are decoded as UTF-8 and handled like text frames.
            override fun onMessage(ws: WebSocket, bytes: ByteString) = on(gen) {
                receive(bytes.utf8())
            }

            // Completes a close the server started. It does not go through on() and touches no
            // shared state, so it may run on the OkHttp thread.
            override fun onClosing(ws: WebSocket, code: Int, reason: String) {
                ws.close(1000, null)
            }

            override fun onClosed(ws: WebSocket, code: Int, reason: String) =
                on(gen) { dropped("closed $code") }

            // Uses the throwable's message as the reason, or its class name when the message is
            // null.
            override fun onFailure(
                ws: WebSocket, t: Throwable, response: Response?,
            ) = on(gen) { dropped(t.message ?: t.javaClass.simpleName) }
        })
    }

    /**
     * Moves an OkHttp callback onto the dispatcher. The generation is compared inside the launched
     * coroutine, on the same thread as connect() and stop(), so the check cannot interleave with
     * them.
     */
    private fun on(gen: Int, block: () -> Unit) {
        scope.launch { if (gen == socketGen) block() }
    }

    /**
     * Common loss path for socket close, socket failure and keepalive timeout.
     */
    private fun dropped(why: String) {
        Log.w(TAG, "connection lost: $why")
        // Bumped before cancelling so any later callback from this socket is discarded and cannot
        // run dropped() again.
        socketGen++
        socket?.cancel()
        socket = null
        regRefresh?.cancel()
        keepalive?.cancel()
        val c = call
        // A call cannot outlive its transport. It is ended and reported to the listener before the
        // registration state changes.
        if (c != null) end(c, EndReason(0, false, "network"))
        if (!wanted) {
            setReg(RegState.OFF, "")
            return
        }
        // A non-empty detail makes setReg report this even when the state is already CONNECTING.
        setReg(RegState.CONNECTING, why)
        reconnect?.cancel()
        // Waits the current delay and doubles the next one. Consecutive drops wait 1, 2, 4, 8, 16,
        // 30, 30 s, because 32 is capped to 30.
        val delaySec = backoffSec
        backoffSec = (backoffSec * 2).coerceAtMost(30)
        // Stored so that connect(), stop() or another drop can cancel a pending reconnect.
        reconnect = scope.launch {
            delay(delaySec * 1000L)
            connect()
        }
    }

    // ---- REGISTER ----------------------------------------------------------

    internal fun sendRegister(auth: Pair<String, String>? = null) {
        // Builds one REGISTER for the current account with a new branch and the next CSeq. auth,
        // when given, is a header name and value pair appended last.
        val cfg = config ?: return
        regCseq++
        val aor = "sip:${cfg.username}@${cfg.domain}"
        // The Contact carries contactUri(), the instance id and the same expiry as the Expires
        // header, so a 0 clears the binding through both.
        val headers = mutableListOf(
            "Via" to "SIP/2.0/WSS $viaHost;branch=${SipMessage.newBranch()}",
            "Max-Forwards" to "69",
            "To" to "<$aor>",
            "From" to "<$aor>;tag=$regFromTag",
            "Call-ID" to regCallId,
            "CSeq" to "$regCseq REGISTER",
            "Contact" to "<${contactUri()}>;+sip.ice;reg-id=1;" +
                    "+sip.instance=\"<urn:uuid:$instanceId>\";expires=$regExpires",
            "Expires" to regExpires.toString(),
            "Allow" to ALLOW,
            "Supported" to "path,gruu,outbound",
            "User-Agent" to USER_AGENT,
        )
        if (auth != null) headers += auth
        send(SipMessage("REGISTER sip:${cfg.domain} SIP/2.0", headers))
    }

    private fun onRegisterResponse(m: SipMessage) {
        val cfg = config ?: return
        if (m.cseq != regCseq) return // response to a superseded attempt
        when (val code = m.status) {
            in 100..199 -> {} // provisional
            in 200..299 -> {
                regAuthTried = false
                if (regExpires == 0) return // clearing up - the caller owns that state
                // The granted expiry comes first from the expires parameter of the Contact that
                // contains contactUser, then from the Expires header, and otherwise equals what
                // was asked. For example, ;expires=300 on our Contact gives 300.
                val granted = m.all("Contact").firstOrNull { contactUser in it }
                    ?.substringAfter('>')?.let { SipMessage.params(it)["expires"]?.toIntOrNull() }
                    ?: m.header("Expires")?.trim()?.toIntOrNull()
                    ?: regExpires
                setReg(RegState.REGISTERED, "")
                // The keepalive starts once per socket; a refresh 200 leaves the running loop
                // alone.
                if (keepalive?.isActive != true) startKeepalive()
                regRefresh?.cancel()
                regRefresh = scope.launch {
                    // Refreshes at three quarters of the grant but never before 20 s. For example,
                    // 600 gives 450 s, while 20 gives 15, which is raised to 20 s.
                    delay(maxOf(20, granted * 3 / 4) * 1000L)
                    if (wanted && this@SipUserAgent.socket != null) sendRegister()
                }
            }
            // On the first challenge, REGISTER is resent with credentials under a new CSeq. A
            // repeated challenge, or one without the matching authenticate header, fails the
            // registration.
            401, 407 -> {
                val challenge = m.header(
                    if (code == 401) "WWW-Authenticate" else "Proxy-Authenticate"
                )
                if (regAuthTried || challenge == null) failRegistration("auth")
                else {
                    regAuthTried = true
                    sendRegister(
                        authHeader(code) to
                                digest(challenge, "REGISTER", "sip:${cfg.domain}")
                    )
                }
            }
            else -> failRegistration("$code ${m.reason}")
        }
    }

    /**
     * Keeps the socket open and retries once a minute while the line is wanted and a socket
     * exists, re-arming the digest retry each time.
     */
    private fun failRegistration(detail: String) {
        setReg(RegState.FAILED, detail)
        regRefresh?.cancel()
        regRefresh = scope.launch { // slow polite retry
            delay(60_000)
            if (wanted && this@SipUserAgent.socket != null) {
                regAuthTried = false
                sendRegister()
            }
        }
    }

    // ---- keepalive ---------------------------------------------------------

    /**
     * OPTIONS ping every 45 s; no answer within 10 s counts as a dropped
     * connection - reconnect.
     */
    private fun startKeepalive() {
        // Any earlier loop is cancelled so that only one ping cycle runs.
        keepalive?.cancel()
        keepalive = scope.launch {
            while (true) {
                // The loop stops once the socket is gone. dropped() and connect() also cancel it.
                if (socket == null) return@launch
                delay(45_000)
                val cfg = config ?: return@launch
                // Each ping has its own Call-ID, so a late answer to an earlier ping cannot clear
                // the current one.
                val cid = SipMessage.newId()
                keepaliveCallId = cid
                send(
                    SipMessage(
                        "OPTIONS sip:${cfg.domain} SIP/2.0",
                        listOf(
                            "Via" to "SIP/2.0/WSS $viaHost;branch=${SipMessage.newBranch()}",
                            "Max-Forwards" to "69",
                            "To" to "<sip:${cfg.domain}>",
                            "From" to "<sip:${cfg.username}@${cfg.domain}>;tag=${SipMessage.newId(10)}",
                            "Call-ID" to cid,
                            "CSeq" to "1 OPTIONS",
                            "User-Agent" to USER_AGENT,
                        ),
                    )
                )
                delay(10_000)
                // Still equal means no response with this Call-ID arrived; receive() clears the
                // value on a response of any status.
                if (keepaliveCallId == cid) {
                    keepaliveCallId = null
                    // dropped() cancels this loop's own job, and the return ends it at once.
                    dropped("no answer to keepalive")
                    return@launch
                }
            }
        }
    }

    // ---- digest auth -------------------------------------------------------

    private fun authHeader(code: Int) =
        if (code == 401) "Authorization" else "Proxy-Authorization"

    /**
     * Picks the digest from the challenge's algorithm. SHA-256 and SHA-512-256, bare or with a
     * -sess or -SESS suffix, select those hashes; any other name, unknown ones included, falls
     * back to MD5.
     */
    private fun hash(algorithm: String, s: String): String {
        val base = algorithm.removeSuffix("-sess").removeSuffix("-SESS")
        val name = when {
            base.equals("SHA-256", true) -> "SHA-256"
            base.equals("SHA-512-256", true) -> "SHA-512/256"
            else -> "MD5"
        }
        return SipMessage.hexDigest(name, s)
    }

    /**
     * Answers a Digest challenge. HA1 is H(user:realm:password) and HA2 is H(method:uri). The
     * response is H(HA1:nonce:nc:cnonce:qop:HA2) when qop auth is offered, and H(HA1:nonce:HA2)
     * otherwise.
     */
    private fun digest(challenge: String, method: String, uri: String): String {
        val cfg = config ?: error("no account")
        val p = SipMessage.params(challenge)
        // A missing realm falls back to the account domain, and a missing nonce to an empty one.
        val realm = p["realm"] ?: cfg.domain
        val nonce = p["nonce"].orEmpty()
        val algorithm = p["algorithm"] ?: "MD5"
        // Only qop auth is used. A list such as auth,auth-int picks auth, while a challenge
        // offering only auth-int gets the form without qop.
        val qop = p["qop"]?.split(',')?.map { it.trim() }?.firstOrNull { it.equals("auth", true) }
        val cnonce = SipMessage.newId(16)
        var ha1 = hash(algorithm, "${cfg.username}:$realm:${cfg.password}")
        // For -sess algorithms, checked without regard to case, nonce and cnonce are folded into
        // HA1.
        if (algorithm.endsWith("-sess", true)) ha1 = hash(algorithm, "$ha1:$nonce:$cnonce")
        val ha2 = hash(algorithm, "$method:$uri")
        val sb = StringBuilder(
            "Digest username=\"${cfg.username}\", realm=\"$realm\", " +
                    "nonce=\"$nonce\", uri=\"$uri\""
        )
        if (qop != null) {
            // The nonce count is always 00000001, because each challenge is answered once with a
            // fresh cnonce.
            val response = hash(algorithm, "$ha1:$nonce:00000001:$cnonce:$qop:$ha2")
            sb.append(", response=\"$response\", qop=$qop, nc=00000001, cnonce=\"$cnonce\"")
        } else sb.append(", response=\"${hash(algorithm, "$ha1:$nonce:$ha2")}\"")
        // The algorithm and opaque values are echoed exactly as the challenge gave them.
        sb.append(", algorithm=$algorithm")
        val opaque = p["opaque"]
        if (opaque != null) sb.append(", opaque=\"$opaque\"")
        return sb.toString()
    }

    // ---- outbound calls ----------------------------------------------------

    /**
     * Place an outbound call to [dest]. Returns once the INVITE is sent - the
     * outcome arrives via [Listener.onProgress]/[Listener.onConfirmed]/
     * [Listener.onEnded]. Throws when the socket is not registered or another
     * call is in progress.
     */
    suspend fun invite(
        callId: String, dest: String, callerId: String?, offer: String,
    ): SipCall = withContext(dispatcher) {
        val cfg = config ?: error("offline")
        check(regState == RegState.REGISTERED && socket != null) { "offline" }
        check(call == null) { "busy" }
        val c = SipCall(callId, true, dest)
        // The request URI is built from dest and the account domain, and the remote URI starts out
        // equal to it.
        c.requestUri = "sip:$dest@${cfg.domain}"
        c.localUri = "sip:${cfg.username}@${cfg.domain}"
        c.remoteUri = c.requestUri
        c.offer = offer
        // The caller-ID header is added only when callerId is non-null.
        c.extraHeaders = listOfNotNull(
            callerId?.let { "X-TorreRio-CallerID" to it },
        )
        // Stored before sending so that receive(), which matches INVITE responses against call,
        // finds it.
        call = c
        sendInvite(c, null)
        // When the 32 s timer fires, the call ends only if it is still CALLING or TERMINATING. Any
        // 1xx that moves it to PROCEEDING keeps it alive, and a 2xx clears this timer.
        c.timers += scope.launch { // dead-gateway guard: give up after 32 s
            delay(32_000)
            if (c.state == SipCall.State.CALLING || c.state == SipCall.State.TERMINATING)
                end(c, EndReason(0, false))
        }
        c
    }

    /** Accept the ringing inbound call, answering with [sdp]. */
    suspend fun answer(sdp: String) = withContext(dispatcher) {
        // Does nothing unless an inbound call is ringing; a second answer() finds ANSWERING and
        // returns.
        val c = call ?: return@withContext
        val req = c.remoteInvite ?: return@withContext
        if (c.outgoing || c.state != SipCall.State.RINGING_IN) return@withContext
        c.state = SipCall.State.ANSWERING
        // The 200 is built once, with our local tag, Contact and the SDP, and every resend is that
        // same message.
        val ok = response(
            req, 200, "OK", c.localTag, contact = true, body = sdp,
            extra = listOf("Allow" to ALLOW),
        )
        // Kept so that a retransmitted INVITE is answered with the same 200 (see onRequest).
        c.answer = ok
        send(ok)
        // Resends after 0.5, 1, 2, then every 4 s, at 0.5, 1.5, 3.5, 7.5, 11.5 s and so on. The
        // last resend is at 35.5 s, the first point past 32; then, if still unacknowledged, the
        // call gets BYE and ends.
        c.timers += scope.launch { // retransmit until ACK lands
            var wait = 500L
            var elapsed = 0L
            while (elapsed < 32_000 && c.state == SipCall.State.ANSWERING) {
                delay(wait)
                elapsed += wait
                if (c.state == SipCall.State.ANSWERING) send(ok)
                wait = minOf(wait * 2, 4_000)
            }
            if (c.state == SipCall.State.ANSWERING) {
                send(inDialog(c, "BYE"))
                end(c, EndReason(0, false))
            }
        }
    }

    /**
     * End or decline: ringing-inbound gets a real decline (486 unless another
     * code is given); an outbound still in flight gets CANCEL; an established
     * call gets BYE. Runs inside the dispatcher, so it sees a coherent dialog.
     */
    suspend fun hangup(declineCode: Int = 486) = withContext(dispatcher) {
        // Does nothing when there is no call.
        call?.let { hangupNow(it, declineCode) }
    }

    /**
     * Answer a far-side mid-call re-INVITE: a non-null [sdp] answers 200 OK;
     * null means no compatible answer - 488, the call stays up either way.
     */
    suspend fun answerReOffer(sdp: String?) = withContext(dispatcher) {
        // The pending offer is consumed first, so a second call does nothing. A 488 rejects only
        // this re-offer, and the dialog stays CONFIRMED.
        val req = reOffer ?: return@withContext
        reOffer = null
        if (sdp == null) respond(req, 488, "Not Acceptable Here")
        else respond(
            req, 200, "OK", contact = true, body = sdp,
            extra = listOf("Allow" to ALLOW),
        )
    }

    /**
     * Picks how to leave the call from its state. Apart from CALLING and PROCEEDING, which wait up
     * to 5 s for the far side, each path ends the call at once.
     */
    private fun hangupNow(c: SipCall, declineCode: Int) {
        when (c.state) {
            SipCall.State.CALLING -> {
                // No provisional response has arrived yet, so the CANCEL is deferred until
                // onInviteResponse sees the first 1xx.
                c.cancelPending = true // CANCEL follows the 1xx
                c.state = SipCall.State.TERMINATING
                // If neither a 1xx nor a final response comes within 5 s, the call is ended
                // locally.
                c.timers += scope.launch { // never heard back: drop locally
                    delay(5_000)
                    end(c, EndReason(0, false))
                }
            }
            SipCall.State.PROCEEDING -> {
                c.state = SipCall.State.TERMINATING
                sendCancel(c)
                c.timers += scope.launch {
                    delay(5_000)
                    end(c, EndReason(0, false))
                }
            }
            // Declines the INVITE with declineCode; 603 uses the reason Decline and any other code
            // uses Busy Here.
            SipCall.State.RINGING_IN -> {
                c.remoteInvite?.let { req ->
                    respond(
                        req, declineCode,
                        if (declineCode == 603) "Decline" else "Busy Here",
                        toTag = c.localTag,
                    )
                }
                end(c, EndReason(declineCode, false))
            }
            // ANSWERING also gets BYE because the 200 has already gone out, so the dialog exists
            // on the far side.
            SipCall.State.ANSWERING, SipCall.State.CONFIRMED -> {
                send(inDialog(c, "BYE"))
                end(c, EndReason(0, false))
            }
            // A call that is already ending ignores a second hangup.
            SipCall.State.TERMINATING, SipCall.State.TERMINATED -> {}
        }
    }

    // ---- outbound call plumbing --------------------------------------------

    private fun sendInvite(c: SipCall, auth: Pair<String, String>?) {
        // Each send takes a new CSeq and branch. For example, INVITE CSeq 1 gets 407, and the
        // authenticated INVITE goes out as CSeq 2.
        c.localCseq++
        c.inviteCseq = c.localCseq
        c.inviteBranch = SipMessage.newBranch()
        val headers = mutableListOf(
            "Via" to "SIP/2.0/WSS $viaHost;branch=${c.inviteBranch}",
            "Max-Forwards" to "69",
            "To" to "<${c.requestUri}>",
            "From" to "<${c.localUri}>;tag=${c.localTag}",
            "Call-ID" to c.callId,
            "CSeq" to "${c.inviteCseq} INVITE",
            "Contact" to "<${contactUri()};ob>",
            "Allow" to ALLOW,
            "Supported" to "outbound",
            "User-Agent" to USER_AGENT,
        )
        headers += c.extraHeaders
        if (auth != null) headers += auth
        headers += "Content-Type" to "application/sdp"
        val inv = SipMessage("INVITE ${c.requestUri} SIP/2.0", headers, c.offer)
        // Stored for ackFailure() and sendCancel(), which copy its From and To.
        c.invite = inv
        send(inv)
    }

    private fun onInviteResponse(c: SipCall, m: SipMessage) {
        if (m.cseq != c.inviteCseq) return // a leg abandoned mid-auth
        val code = m.status
        when {
            code < 200 -> {
                if (c.state == SipCall.State.CALLING) c.state = SipCall.State.PROCEEDING
                // 100 Trying carries no dialog information, so the tag and Contact are taken only
                // from 101-199 responses.
                if (code > 100) {
                    m.toTag?.let { c.remoteTag = it }
                    m.header("Contact")?.let { c.remoteTarget = SipMessage.uriOf(it) }
                }
                // The CANCEL deferred by hangupNow goes out now that a provisional has arrived,
                // and progress is not reported.
                if (c.cancelPending) {
                    c.cancelPending = false
                    sendCancel(c)
                    return
                }
                // Progress is reported only while PROCEEDING; once a CANCEL is in flight
                // (TERMINATING), ringing updates are dropped.
                if (code > 100 && c.state == SipCall.State.PROCEEDING)
                    listener.onProgress(c, m.body.ifBlank { null })
            }
            code < 300 -> {
                // fresh separates the first 2xx from retransmissions. Each 2xx is ACKed again,
                // since the ACK is what stops the far side resending.
                val fresh = c.state != SipCall.State.CONFIRMED
                c.remoteTag = m.toTag
                m.header("Contact")?.let { c.remoteTarget = SipMessage.uriOf(it) }
                // Reversing Record-Route gives the caller-side route set used by inDialog().
                c.routeSet = m.all("Record-Route").reversed()
                send(inDialog(c, "ACK", seq = c.inviteCseq)) // outside the transaction
                if (!fresh) return // 2xx retransmission
                // A 2xx can cross our CANCEL. The call is then confirmed and closed at once with
                // BYE, without onConfirmed.
                val hangupWhileConfirming = c.state == SipCall.State.TERMINATING
                c.state = SipCall.State.CONFIRMED
                // Clears the 32 s guard and any 5 s termination timer.
                c.timers.forEach { it.cancel() }
                c.timers.clear()
                if (hangupWhileConfirming) {
                    send(inDialog(c, "BYE"))
                    end(c, EndReason(0, false))
                    return
                }
                listener.onConfirmed(c, m.body.ifBlank { null })
            }
            (code == 401 || code == 407) && !c.authTried
                    && c.state != SipCall.State.TERMINATING -> {
                ackFailure(c, m) // its own transaction, on the same CSeq
                // Set before the header check so that a challenge to the retried INVITE falls to
                // the final branch and ends the call.
                c.authTried = true
                val challenge = m.header(
                    if (code == 401) "WWW-Authenticate" else "Proxy-Authenticate"
                )
                if (challenge == null) {
                    end(c, EndReason(code, true))
                    return
                }
                // Returning to CALLING makes the 32 s guard and hangupNow treat the authenticated
                // INVITE as unanswered.
                c.state = SipCall.State.CALLING
                sendInvite(
                    c, authHeader(code) to digest(challenge, "INVITE", c.requestUri)
                )
            }
            else -> {
                // For any other final response, the second EndReason argument is true unless a
                // local hangup was in progress. For example, 486 while PROCEEDING gives true, and
                // 487 after our CANCEL gives false.
                ackFailure(c, m)
                end(
                    c, EndReason(code, c.state != SipCall.State.TERMINATING, m.reason)
                )
            }
        }
    }

    /** ACK for a non-2xx final response, on the INVITE's branch. */
    private fun ackFailure(c: SipCall, resp: SipMessage) {
        // To is copied from the response so that it carries the far side's tag; From comes from
        // our INVITE.
        val inv = c.invite ?: return
        send(
            SipMessage(
                "ACK ${c.requestUri} SIP/2.0",
                listOf(
                    "Via" to "SIP/2.0/WSS $viaHost;branch=${c.inviteBranch}",
                    "Max-Forwards" to "69",
                    "To" to (resp.header("To") ?: ""),
                    "From" to (inv.header("From") ?: ""),
                    "Call-ID" to c.callId,
                    "CSeq" to "${c.inviteCseq} ACK",
                ),
            )
        )
    }

    /**
     * Matches the INVITE transaction: same branch, Call-ID and CSeq number, with To and From
     * exactly as the INVITE sent them.
     */
    private fun sendCancel(c: SipCall) {
        val inv = c.invite ?: return
        send(
            SipMessage(
                "CANCEL ${c.requestUri} SIP/2.0",
                listOf(
                    "Via" to "SIP/2.0/WSS $viaHost;branch=${c.inviteBranch}",
                    "Max-Forwards" to "69",
                    "To" to (inv.header("To") ?: ""),
                    "From" to (inv.header("From") ?: ""),
                    "Call-ID" to c.callId,
                    "CSeq" to "${c.inviteCseq} CANCEL",
                    "User-Agent" to USER_AGENT,
                ),
            )
        )
    }

    /**
     * Builds a request inside the dialog. To carries the remote tag when one is known, Route
     * headers follow routeSet, and the target is remoteTarget, falling back to remoteUri.
     */
    internal fun inDialog(
        c: SipCall, method: String, seq: Int? = null, body: String = "",
    ): SipMessage {
        // Without seq, the next local CSeq is taken. The ACK for a 2xx passes inviteCseq instead,
        // so it shares the INVITE's number.
        val s = seq ?: ++c.localCseq
        val headers = mutableListOf(
            "Via" to "SIP/2.0/WSS $viaHost;branch=${SipMessage.newBranch()}",
            "Max-Forwards" to "69",
            "To" to "<${c.remoteUri}>" +
                    (c.remoteTag?.let { ";tag=$it" } ?: ""),
            "From" to "<${c.localUri}>;tag=${c.localTag}",
            "Call-ID" to c.callId,
            "CSeq" to "$s $method",
        )
        c.routeSet.forEach { headers += "Route" to it }
        headers += "User-Agent" to USER_AGENT
        // Content-Type is added only when a body is present.
        if (body.isNotEmpty()) headers += "Content-Type" to "application/sdp"
        return SipMessage("$method ${c.remoteTarget ?: c.remoteUri} SIP/2.0", headers, body)
    }

    // ---- inbound demux -----------------------------------------------------

    private fun receive(text: String) {
        if (text.isBlank()) return
        // Frames that do not parse are dropped silently.
        val m = SipMessage.parse(text) ?: return
        Log.d(TAG, "<<< ${m.startLine}  [${m.header("CSeq")}]")
        if (m.isResponse) {
            // Responses are matched by CSeq method and Call-ID; any other response, including one
            // for an unlisted method, is ignored.
            when (m.cseqMethod) {
                "REGISTER" -> if (m.callId == regCallId) onRegisterResponse(m)
                "OPTIONS" -> if (m.callId == keepaliveCallId) keepaliveCallId = null
                "INVITE" -> {
                    val c = call
                    if (c != null && c.outgoing && c.callId == m.callId) onInviteResponse(c, m)
                }
            }
        } else onRequest(m)
    }

    private fun onRequest(m: SipMessage) {
        // A request belongs to the current call only if its Call-ID matches.
        val c = call?.takeIf { it.callId == m.callId }
        when (m.method) {
            "OPTIONS" -> respond(
                m, 200, "OK",
                extra = listOf(
                    "Allow" to ALLOW,
                    "Accept" to "application/sdp",
                ),
            )
            "INVITE" -> {
                // With no matching call, an INVITE starts a new call. With a matching call, no To
                // tag means the same INVITE was resent, and a To tag means a re-INVITE.
                if (c == null) newIncoming(m)
                else if (m.toTag == null) {
                    // A request retransmission: 180 again while ringing,
                    // otherwise re-send the answer if there is one.
                    if (c.state == SipCall.State.RINGING_IN)
                        respond(m, 180, "Ringing", toTag = c.localTag, contact = true)
                    else c.answer?.let { send(it) }
                } else onReInvite(c, m)
            }
            "ACK" -> {
                // The ACK to our 200 confirms an inbound call and stops the resend timer. ACKs
                // arriving in other states, such as for a 486 or 487 we sent, are absorbed.
                if (c != null && !c.outgoing && c.state == SipCall.State.ANSWERING) {
                    c.state = SipCall.State.CONFIRMED
                    c.timers.forEach { it.cancel() }
                    c.timers.clear()
                    listener.onConfirmed(c, m.body.ifBlank { null })
                }
            }
            "BYE" -> {
                if (c == null) respond(m, 481, "Call/Transaction Does Not Exist")
                else {
                    respond(m, 200, "OK")
                    end(c, EndReason(0, true))
                }
            }
            "CANCEL" -> {
                // A CANCEL works only before the call is answered: it gets a 200, the original
                // INVITE gets a 487, and the call ends.
                if (c != null && c.state == SipCall.State.RINGING_IN) {
                    respond(m, 200, "OK")
                    c.remoteInvite?.let { inv ->
                        respond(inv, 487, "Request Terminated", toTag = c.localTag)
                    }
                    end(c, EndReason(487, true))
                } else respond(m, 481, "Call/Transaction Does Not Exist")
            }
            "NOTIFY" -> {
                // Event: check-sync means the account changed; parameters
                // after the event name are tolerated.
                respond(m, 200, "OK")
                // Any Event value starting with check-sync, in any case, triggers
                // onAccountChanged.
                if (m.header("Event")?.trim()
                        ?.startsWith("check-sync", ignoreCase = true) == true
                ) listener.onAccountChanged()
            }
            "MESSAGE", "INFO", "UPDATE" -> respond(m, 200, "OK")
            else -> respond(
                m, 405, "Method Not Allowed",
                extra = listOf("Allow" to ALLOW),
            )
        }
    }

    /**
     * Creates the inbound dialog from the INVITE: the remote tag comes from From, our URI from To,
     * and the remote target from Contact. Record-Route is kept in received order, as the
     * callee-side route set.
     */
    private fun newIncoming(m: SipMessage) {
        // Reached from onRequest when the INVITE's Call-ID differs from the current call's, so the
        // new caller gets 486 with a throwaway tag.
        if (call != null) {
            // Another call owns the line.
            respond(m, 486, "Busy Here", toTag = SipMessage.newId(10))
            return
        }
        if (m.body.isBlank()) {
            // No offer: decline.
            respond(m, 488, "Not Acceptable Here", toTag = SipMessage.newId(10))
            return
        }
        val c = SipCall(m.callId, false, callerOf(m))
        // A blank line header is stored as null.
        c.line = m.header("X-TorreRio-Line")?.trim()?.ifEmpty { null }
        c.remoteTag = m.fromTag
        c.localUri = SipMessage.uriOf(m.header("To")) ?: ""
        c.remoteUri = SipMessage.uriOf(m.header("From")) ?: ""
        c.remoteTarget = SipMessage.uriOf(m.header("Contact"))
        c.routeSet = m.all("Record-Route")
        c.remoteInvite = m
        call = c
        // 180 is sent with our local tag and Contact before the listener is told.
        respond(m, 180, "Ringing", toTag = c.localTag, contact = true)
        listener.onIncoming(c, m.body)
    }

    private fun onReInvite(c: SipCall, m: SipMessage) {
        // Answers 491 unless the call is CONFIRMED with no earlier re-offer still waiting for
        // answerReOffer().
        if (c.state != SipCall.State.CONFIRMED || reOffer != null) {
            respond(m, 491, "Request Pending") // glare
            return
        }
        // The remote target follows a new Contact even when the re-INVITE is then refused for
        // having no SDP.
        m.header("Contact")?.let { c.remoteTarget = SipMessage.uriOf(it) }
        if (m.body.isBlank()) { // no-SDP re-INVITE: we cannot re-offer
            respond(m, 488, "Not Acceptable Here")
            return
        }
        reOffer = m
        listener.onReOffer(c, m.body)
    }

    // ---- responses ---------------------------------------------------------

    private fun respond(
        req: SipMessage,
        code: Int,
        reason: String,
        toTag: String? = null,
        contact: Boolean = false,
        body: String = "",
        extra: List<Pair<String, String>> = emptyList(),
    ) {
        send(response(req, code, reason, toTag, contact, body, extra))
    }

    /**
     * Mirrors the request's Via list, To, From, Call-ID and CSeq, adding toTag only if To has no
     * tag yet; a BYE whose To already carries our tag keeps it unchanged. Record-Route is copied
     * only into 101-299 answers to an INVITE.
     */
    private fun response(
        req: SipMessage,
        code: Int,
        reason: String,
        toTag: String? = null,
        contact: Boolean = false,
        body: String = "",
        extra: List<Pair<String, String>> = emptyList(),
    ): SipMessage {
        val h = mutableListOf<Pair<String, String>>()
        req.all("Via").forEach { h += "Via" to it }
        if (req.method == "INVITE" && code in 101..299)
            req.all("Record-Route").forEach { h += "Record-Route" to it }
        val to = req.header("To") ?: ""
        h += "To" to (if (toTag != null && SipMessage.tagOf(to) == null) "$to;tag=$toTag" else to)
        h += "From" to (req.header("From") ?: "")
        h += "Call-ID" to req.callId
        h += "CSeq" to (req.header("CSeq") ?: "")
        if (contact) h += "Contact" to "<${contactUri()}>"
        h += "User-Agent" to USER_AGENT
        h += extra
        if (body.isNotEmpty()) h += "Content-Type" to "application/sdp"
        return SipMessage("SIP/2.0 $code $reason", h, body)
    }

    // ---- plumbing ----------------------------------------------------------

    internal fun send(m: SipMessage) {
        // Reads the socket once. When offline, the message is logged and dropped, because nothing
        // is queued.
        val soc = socket
        if (soc == null) {
            Log.w(TAG, "offline, not sent: ${m.startLine}")
            return
        }
        Log.d(TAG, ">>> ${m.startLine}  [${m.header("CSeq")}]")
        soc.send(m.serialize())
    }

    /** Terminate [c] once: cancel its timers, release it and report it. */
    internal fun end(c: SipCall, reason: EndReason) {
        // Timers, drops and hangups can all reach here for the same call, and only the first one
        // takes effect.
        if (c.state == SipCall.State.TERMINATED) return
        c.state = SipCall.State.TERMINATED
        c.timers.forEach { it.cancel() }
        c.timers.clear()
        // The identity check means ending an older call object leaves a newer current call in
        // place.
        if (call === c) call = null
        if (reOffer?.callId == c.callId) reOffer = null
        listener.onEnded(c, reason)
    }

    /**
     * Picks the first of P-Asserted-Identity, Remote-Party-ID and From whose URI user has at least
     * three digits, so sip:2001@host beats sip:anonymous@host. Otherwise it falls back to the From
     * display name, then the From user, then an empty string.
     */
    private fun callerOf(m: SipMessage): String {
        for (v in listOfNotNull(
            m.header("P-Asserted-Identity"), m.header("Remote-Party-ID"), m.header("From"),
        )) {
            val user = SipMessage.userOf(SipMessage.uriOf(v)) ?: continue
            if (user.count(Char::isDigit) >= 3) return user // looks like a number
        }
        return SipMessage.displayNameOf(m.header("From"))
            ?: SipMessage.userOf(SipMessage.uriOf(m.header("From")))
            ?: ""
    }

    /**
     * A repeat of the same state with an empty detail is dropped, while a non-empty detail is
     * always reported.
     */
    private fun setReg(state: RegState, detail: String) {
        if (state == regState && detail.isEmpty()) return
        regState = state
        listener.onRegistration(state, detail)
    }

    /**
     * Used in REGISTER, INVITE (with ;ob added) and in responses that carry a Contact.
     */
    private fun contactUri() =
        "sip:$contactUser@$viaHost;transport=ws"
}
