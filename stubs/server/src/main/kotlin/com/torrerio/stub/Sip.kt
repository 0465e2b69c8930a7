// Stand-in for the app's SIP-over-WebSocket server (RFC 3261 over RFC 7118, one SIP message per
// text frame): a registrar with digest auth on the credentials that /api/voice/sip-config hands out,
// and the far end of every call. Tests and runs steer the far end through the /stub/sip/ control paths;
// each call ends up in the REST stand-in's voice history.
package com.torrerio.stub

import io.ktor.server.routing.Route
import io.ktor.server.websocket.DefaultWebSocketServerSession
import io.ktor.server.websocket.webSocket
import io.ktor.websocket.Frame
import io.ktor.websocket.readText
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.Serializable
import java.security.MessageDigest
import java.time.Duration
import java.time.Instant

/** A SIP message: start line, headers in order, body. */
class SipMsg(val start: String, val headers: List<Pair<String, String>>, val body: String = "") {
    val isResponse get() = start.startsWith("SIP/2.0")
    val status get() = if (isResponse) start.split(' ')[1].toInt() else 0
    val method get() = if (isResponse) header("CSeq").orEmpty().substringAfter(' ').trim() else start.substringBefore(' ')
    val callId get() = header("Call-ID").orEmpty()
    fun header(name: String) = headers.firstOrNull { it.first.equals(name, true) }?.second
    fun all(name: String) = headers.filter { it.first.equals(name, true) }.map { it.second }
    fun text() = buildString {
        append(start).append("\r\n")
        headers.forEach { (k, v) -> append(k).append(": ").append(v).append("\r\n") }
        append("Content-Length: ").append(body.toByteArray().size).append("\r\n\r\n").append(body)
    }

    companion object {
        private val compact = mapOf("v" to "Via", "f" to "From", "t" to "To", "i" to "Call-ID", "m" to "Contact", "l" to "Content-Length", "c" to "Content-Type", "o" to "Event")
        fun parse(raw: String): SipMsg? {
            val head = raw.substringBefore("\r\n\r\n"); val body = raw.substringAfter("\r\n\r\n", "")
            val lines = head.split("\r\n").filter { it.isNotEmpty() }
            if (lines.isEmpty()) return null
            val hs = lines.drop(1).filter { ':' in it }.map { l ->
                val n = l.substringBefore(':').trim()
                (compact[n.lowercase()] ?: n) to l.substringAfter(':').trim()
            }.filterNot { it.first.equals("Content-Length", true) }
            return SipMsg(lines[0], hs, body)
        }
        fun tag(addr: String?) = addr?.let { Regex(";\\s*tag=([^;>,\\s]+)").find(it)?.groupValues?.get(1) }
        fun uri(addr: String?) = addr?.let { if ('<' in it) it.substringAfter('<').substringBefore('>') else it.substringBefore(';').trim() }
        fun user(uri: String?) = uri?.substringAfter(':')?.substringBefore('@')
        fun params(s: String) = Regex("([\\w-]+)\\s*=\\s*(\"[^\"]*\"|[^\\s,;\"]+)").findAll(s).associate { it.groupValues[1].lowercase() to it.groupValues[2].trim('"') }
        fun md5(s: String) = MessageDigest.getInstance("MD5").digest(s.toByteArray()).joinToString("") { "%02x".format(it) }
    }
}

/** A call the far end takes part in. [outgoing] = placed by the app. */
class StubCall(val callId: String, val outgoing: Boolean, val accountId: String, val line: String, val peer: String) {
    var state = "new"; var code = 0; var endedBy: String? = null
    var conn: SipStub.Conn? = null; var invite: SipMsg? = null
    val stubTag = randomToken(10); var appTag: String? = null; var appContact: String? = null
    var inviteBranch = "z9hG4bK" + randomToken(12); var cseq = 1
    val started: Instant = Instant.now(); var answered: Instant? = null
}

@Serializable data class SipCtl(val callId: String? = null, val to: String? = null, val from: String? = null, val email: String? = null, val code: Int = 486, val reason: String? = null, val answerAfterMs: Long? = null, val password: String? = null)
@Serializable data class SipCallState(val callId: String, val direction: String, val email: String, val line: String, val peer: String, val state: String, val code: Int, val endedBy: String?)
@Serializable data class SipRegistration(val email: String, val username: String, val contact: String)
@Serializable data class SipState(val registrations: List<SipRegistration>, val calls: List<SipCallState>, val notifies: Int, val autoAnswerMs: Long?)

class SipStub(private val store: Store, var autoAnswerMs: Long? = null) {
    inner class Conn(val ws: DefaultWebSocketServerSession) {
        var accountId: String? = null; var contact: String? = null
        val nonces = mutableSetOf<String>()
    }

    private val realm = "torrerio"
    /** Registrar passwords set through /stub/sip/password, by account id; sip-config keeps handing out the account's own. */
    private val passwords = mutableMapOf<String, String>()
    private val conns = mutableListOf<Conn>()
    val calls = mutableListOf<StubCall>()
    private var notifies = 0
    private val timers = CoroutineScope(SupervisorJob() + Dispatchers.Default)
    private lateinit var host: String

    fun route(r: Route) = r.webSocket("/sip", "sip") {
        val c = Conn(this)
        host = call.request.local.serverHost
        lock.withLock { conns += c }
        try {
            for (f in incoming) {
                val m = (if (f is Frame.Text) f.readText() else String(f.data)).let(SipMsg::parse) ?: continue
                lock.withLock { if (m.isResponse) onResponse(c, m) else onRequest(c, m) }
            }
        } finally {
            lock.withLock {
                conns.remove(c)
                calls.filter { it.conn === c && it.state !in ended }.forEach { finish(it, "network", "failed") }
            }
        }
    }

    // ---------------- requests from the app ----------------
    private suspend fun onRequest(c: Conn, m: SipMsg) {
        val call = calls.lastOrNull { it.callId == m.callId }
        when (m.method) {
            "REGISTER" -> register(c, m)
            "OPTIONS" -> reply(c, m, 200, "OK", extra = listOf("Allow" to ALLOW, "Accept" to "application/sdp"))
            "INVITE" -> if (call == null) outgoing(c, m) else if (call.outgoing && call.state == "ringing") reply(c, m, 180, "Ringing", call.stubTag)
            "ACK" -> if (call != null && call.outgoing && call.state == "answered") { call.state = "confirmed"; call.answered = Instant.now() }
            "CANCEL" -> if (call == null || call.state !in listOf("trying", "ringing")) reply(c, m, 481, "Call/Transaction Does Not Exist") else {
                reply(c, m, 200, "OK")
                reply(c, call.invite!!, 487, "Request Terminated", call.stubTag)
                finish(call, "app", "cancelled", 487)
            }
            "BYE" -> if (call == null || call.state in ended) reply(c, m, 481, "Call/Transaction Does Not Exist") else {
                reply(c, m, 200, "OK")
                finish(call, "app", if (call.answered != null) "completed" else if (call.outgoing) "cancelled" else "missed")
            }
            "MESSAGE", "INFO", "UPDATE", "NOTIFY" -> reply(c, m, 200, "OK")
            else -> reply(c, m, 405, "Method Not Allowed", extra = listOf("Allow" to ALLOW))
        }
    }

    /** Digest (MD5, qop=auth) on the account's SIP credentials; a wrong answer is challenged again. */
    private suspend fun register(c: Conn, m: SipMsg) {
        val auth = m.header("Authorization")?.takeIf { it.startsWith("Digest", true) }
        val p = SipMsg.params(auth.orEmpty())
        val a = store.accounts.firstOrNull { it.sipUser == p["username"] && it.sipUser == SipMsg.user(SipMsg.uri(m.header("To"))) }
        val good = a != null && p["nonce"] in c.nonces && p["response"] == run {
            val ha1 = SipMsg.md5("${a.sipUser}:${p["realm"]}:${passwords[a.id] ?: a.sipPassword}"); val ha2 = SipMsg.md5("REGISTER:${p["uri"]}")
            if (p["qop"] != null) SipMsg.md5("$ha1:${p["nonce"]}:${p["nc"]}:${p["cnonce"]}:${p["qop"]}:$ha2") else SipMsg.md5("$ha1:${p["nonce"]}:$ha2")
        }
        if (!good) {
            val nonce = randomToken(24).also { c.nonces += it }
            return reply(c, m, 401, "Unauthorized", randomToken(8), extra = listOf("WWW-Authenticate" to "Digest realm=\"$realm\", nonce=\"$nonce\", qop=\"auth\", algorithm=MD5"))
        }
        val contact = m.header("Contact").orEmpty()
        val expires = SipMsg.params(contact.substringAfter('>'))["expires"] ?: m.header("Expires") ?: "600"
        // The stated expiry is echoed back but never timed here: a binding lasts until the
        // WebSocket closes or a REGISTER with expires 0 arrives, unlike an RFC 3261 registrar,
        // which drops a binding once its expiry passes without a refresh.
        if (expires.trim() == "0") { c.accountId = null; c.contact = null } else { c.accountId = a.id; c.contact = SipMsg.uri(contact) }
        reply(c, m, 200, "OK", randomToken(8), extra = listOf("Contact" to contact.substringBefore(";expires") + ";expires=$expires", "Expires" to expires))
        // Calls placed while the account was offline (e.g. after a push) go out once it registers.
        calls.filter { it.accountId == c.accountId && it.state == "waiting" }.forEach { deliver(it, c) }
    }

    /** The app dials out: the stub is the far end. It rings, then answers when told (or after autoAnswerMs). */
    private suspend fun outgoing(c: Conn, m: SipMsg) {
        val a = store.accounts.firstOrNull { it.id == c.accountId } ?: return reply(c, m, 403, "Forbidden")
        val dest = SipMsg.user(SipMsg.uri(m.start.substringAfter(' ').substringBefore(' '))).orEmpty()
        val mine = store.lines(a).filter { it.status == "active" }
        val line = mine.firstOrNull { d10(it.e164) == d10(m.header("X-TorreRio-CallerID")) } ?: mine.firstOrNull()
            ?: return reply(c, m, 403, "Forbidden")
        if (d10(dest).length < 3) return reply(c, m, 404, "Not Found")
        val call = StubCall(m.callId, true, a.id, line.e164, dest).apply { conn = c; invite = m; appTag = SipMsg.tag(m.header("From")); appContact = SipMsg.uri(m.header("Contact")); state = "trying" }
        calls += call
        reply(c, m, 100, "Trying")
        reply(c, m, 180, "Ringing", call.stubTag, contact = true)
        call.state = "ringing"
        autoAnswerMs?.let { ms -> timers.launch { delay(ms); lock.withLock { if (call.state == "ringing") answer(call) } } }
    }

    // ---------------- responses from the app (to the stub's INVITE, BYE, CANCEL, NOTIFY) ----------------
    private suspend fun onResponse(c: Conn, m: SipMsg) {
        val call = calls.lastOrNull { it.callId == m.callId && !it.outgoing } ?: return
        if (m.method != "INVITE") return
        when (m.status) {
            in 101..199 -> if (call.state == "inviting") { call.state = "ringing"; call.appTag = SipMsg.tag(m.header("To")); call.appContact = SipMsg.uri(m.header("Contact")) }
            in 200..299 -> {
                call.appTag = SipMsg.tag(m.header("To")); m.header("Contact")?.let { call.appContact = SipMsg.uri(it) }
                send(c, inDialog(call, "ACK", m.header("CSeq").orEmpty().substringBefore(' ').trim().toInt()))
                if (call.state in listOf("inviting", "ringing")) { call.state = "confirmed"; call.answered = Instant.now() }
            }
            in 300..699 -> {
                send(c, SipMsg("ACK ${reqUri(call.invite!!)} SIP/2.0", listOf("Via" to via(call.inviteBranch), "To" to m.header("To").orEmpty(),
                    "From" to call.invite!!.header("From")!!, "Call-ID" to call.callId, "CSeq" to "1 ACK")))
                if (call.state !in ended) finish(call, if (m.status == 487) "stub" else "app", if (m.status == 487) "missed" else "declined", m.status)
            }
        }
    }

    // ---------------- what the far end does when told (control paths) ----------------
    fun state() = SipState(
        conns.mapNotNull { c -> store.accounts.firstOrNull { it.id == c.accountId }?.let { SipRegistration(it.email, it.sipUser, c.contact.orEmpty()) } },
        calls.map { SipCallState(it.callId, if (it.outgoing) "outbound" else "inbound", store.accounts.firstOrNull { a -> a.id == it.accountId }?.email.orEmpty(), it.line, it.peer, it.state, it.code, it.endedBy) },
        notifies, autoAnswerMs,
    )

    private fun pick(r: SipCtl, vararg states: String) =
        calls.lastOrNull { (r.callId == null || it.callId == r.callId) && it.state in states } ?: refuse("No call in state ${states.joinToString("/")}", "no_call", 404)

    /** Answers the app's ringing outgoing call with an SDP answer. */
    suspend fun answer(r: SipCtl) = answer(pick(r, "ringing").also { if (!it.outgoing) refuse("Not an outgoing call", "no_call", 404) })
    private suspend fun answer(call: StubCall) {
        call.state = "answered"
        reply(call.conn!!, call.invite!!, 200, "OK", call.stubTag, contact = true, body = sdp(answer = true), extra = listOf("Allow" to ALLOW))
    }

    /** Refuses the app's outgoing call with a final code (486 busy, 403 "Minutes...", 404...). */
    suspend fun reject(r: SipCtl) {
        val call = pick(r, "ringing")
        if (!call.outgoing) refuse("Not an outgoing call", "no_call", 404)
        reply(call.conn!!, call.invite!!, r.code, r.reason ?: "Busy Here", call.stubTag)
        finish(call, "stub", if (r.code == 486 || r.code == 600) "busy" else if (r.code == 408 || r.code == 480) "no-answer" else "failed", r.code)
    }

    /** The far end hangs up: BYE on an established call, CANCEL on an incoming one still ringing (an outgoing one is refused with reject). */
    suspend fun hangup(r: SipCtl) {
        val call = calls.lastOrNull { (r.callId == null || it.callId == r.callId) && (it.state in listOf("answered", "confirmed") || !it.outgoing && it.state in listOf("inviting", "ringing")) }
            ?: refuse("No call to hang up", "no_call", 404)
        val c = call.conn!!
        when {
            call.state in listOf("inviting", "ringing") ->
                send(c, SipMsg("CANCEL ${reqUri(call.invite!!)} SIP/2.0", listOf("Via" to via(call.inviteBranch),
                    "Max-Forwards" to "70", "To" to call.invite!!.header("To")!!, "From" to call.invite!!.header("From")!!, "Call-ID" to call.callId, "CSeq" to "1 CANCEL")))
            else -> { send(c, inDialog(call, "BYE", ++call.cseq)); finish(call, "stub", "completed") }
        }
    }

    /** Places an incoming call to the account that owns [SipCtl.to]; one that is offline gets it when it registers (30 s). */
    suspend fun incoming(r: SipCtl): SipCallState {
        val to = r.to ?: refuse("to is required", "invalid", 400); val from = r.from ?: "+13105550100"
        val l = store.leases.firstOrNull { d10(it.e164) == d10(to) && it.status == "active" } ?: refuse("No such number", "not_found", 404)
        val a = store.accounts.first { it.id == l.accountId }
        if (store.isBlocked(a, from)) refuse("The caller is blocked", "blocked")
        val call = StubCall("stub-" + randomToken(16), false, a.id, l.e164, from).also { calls += it }
        val c = conns.lastOrNull { it.accountId == a.id }
        if (c != null) deliver(call, c) else {
            call.state = "waiting"
            timers.launch { delay(30_000); lock.withLock { if (call.state == "waiting") finish(call, "stub", "missed") } }
        }
        return state().calls.last { it.callId == call.callId }
    }

    /** Sends NOTIFY check-sync to the account's registered connections (the app reloads sip-config). */
    suspend fun notify(r: SipCtl): Int {
        val a = store.account(r.email ?: refuse("email is required", "invalid", 400))
        val cs = conns.filter { it.accountId == a.id }
        cs.forEach { c ->
            send(c, SipMsg("NOTIFY ${c.contact} SIP/2.0", listOf("Via" to via("z9hG4bK" + randomToken(12)), "Max-Forwards" to "70",
                "To" to "<sip:${a.sipUser}@$host>", "From" to "<sip:$host>;tag=${randomToken(8)}", "Call-ID" to randomToken(20), "CSeq" to "1 NOTIFY",
                "Event" to "check-sync", "Subscription-State" to "terminated")))
        }
        notifies += cs.size
        return cs.size
    }

    /** Makes the registrar check [SipCtl.password] for the account instead of the one sip-config hands out (null: back to that one). */
    fun password(r: SipCtl) {
        val a = store.account(r.email ?: refuse("email is required", "invalid", 400))
        if (r.password == null) passwords.remove(a.id) else passwords[a.id] = r.password
    }

    /** A mid-call re-INVITE with a new SDP offer. */
    suspend fun reinvite(r: SipCtl) {
        val call = pick(r, "confirmed")
        send(call.conn!!, inDialog(call, "INVITE", ++call.cseq, sdp(answer = false)))
    }

    // ---------------- plumbing ----------------
    private suspend fun deliver(call: StubCall, c: Conn) {
        call.conn = c; call.state = "inviting"
        val inv = SipMsg("INVITE ${c.contact} SIP/2.0", listOf(
            "Via" to via(call.inviteBranch), "Max-Forwards" to "70",
            "From" to "<sip:${call.peer}@$host>;tag=${call.stubTag}",
            "To" to "<sip:${call.line}@$host>", "Call-ID" to call.callId, "CSeq" to "1 INVITE", "Contact" to "<sip:far@$host;transport=ws>",
            "X-TorreRio-Line" to call.line, "P-Asserted-Identity" to "<sip:${call.peer}@$host>", "Allow" to ALLOW, "Content-Type" to "application/sdp",
        ), sdp(answer = false))
        call.invite = inv
        send(c, inv)
    }

    private fun reqUri(m: SipMsg) = m.start.substringAfter(' ').substringBefore(' ')
    private fun StubCall.appTarget() = appContact ?: conn?.contact.orEmpty()

    /** A request inside the call's dialog, from the far end's side. */
    private fun inDialog(call: StubCall, method: String, seq: Int, body: String = ""): SipMsg {
        val far = "<sip:${call.peer}@$host>;tag=${call.stubTag}"
        val app = (if (call.outgoing) "<${SipMsg.uri(call.invite!!.header("From"))}>" else "<sip:${call.line}@$host>") + (call.appTag?.let { ";tag=$it" } ?: "")
        val hs = mutableListOf("Via" to via("z9hG4bK" + randomToken(12)), "Max-Forwards" to "70", "From" to far, "To" to app,
            "Call-ID" to call.callId, "CSeq" to "$seq $method", "Contact" to "<sip:far@$host;transport=ws>")
        if (body.isNotEmpty()) hs += "Content-Type" to "application/sdp"
        return SipMsg("$method ${call.appTarget()} SIP/2.0", hs, body)
    }

    private fun via(branch: String) = "SIP/2.0/WS stub.invalid;branch=$branch"

    private suspend fun reply(c: Conn, req: SipMsg, code: Int, reason: String, toTag: String? = null, contact: Boolean = false, body: String = "", extra: List<Pair<String, String>> = emptyList()) {
        val to = req.header("To").orEmpty()
        val hs = req.all("Via").map { "Via" to it } + listOf(
            "To" to (if (toTag != null && SipMsg.tag(to) == null) "$to;tag=$toTag" else to), "From" to req.header("From").orEmpty(),
            "Call-ID" to req.callId, "CSeq" to req.header("CSeq").orEmpty(),
        ) + (if (contact) listOf("Contact" to "<sip:far@$host;transport=ws>") else emptyList()) + extra +
            (if (body.isNotEmpty()) listOf("Content-Type" to "application/sdp") else emptyList())
        send(c, SipMsg("SIP/2.0 $code $reason", hs, body))
    }

    private suspend fun send(c: Conn, m: SipMsg) { runCatching { c.ws.send(Frame.Text(m.text())) } }

    /** Ends the call once and records it in the account's voice history. */
    private fun finish(call: StubCall, by: String, status: String, code: Int = 0) {
        if (call.state in ended) return
        call.state = "ended"; call.endedBy = by; call.code = code
        val secs = call.answered?.let { Duration.between(it, Instant.now()).seconds.toInt() } ?: 0
        store.recordCall(call.accountId, CallLogDto(
            direction = if (call.outgoing) "outbound" else "inbound", fromNumber = if (call.outgoing) call.line else call.peer,
            toNumber = if (call.outgoing) call.peer else call.line, status = status, durationSec = secs, lineNumber = call.line,
        ))
    }

    private fun sdp(answer: Boolean): String {
        val id = System.currentTimeMillis()
        return listOf(
            "v=0", "o=- $id 2 IN IP4 127.0.0.1", "s=-", "t=0 0", "a=group:BUNDLE 0", "a=msid-semantic: WMS far",
            "m=audio 40000 UDP/TLS/RTP/SAVPF 111 0 8 101", "c=IN IP4 127.0.0.1", "a=rtcp:9 IN IP4 0.0.0.0",
            "a=candidate:1 1 udp 2122260223 127.0.0.1 40000 typ host generation 0",
            "a=ice-ufrag:${randomToken(4)}", "a=ice-pwd:${randomToken(24)}",
            "a=fingerprint:sha-256 " + (1..32).joinToString(":") { "%02X".format((it * 37 + id.toInt()) and 0xff) },
            "a=setup:${if (answer) "active" else "actpass"}", "a=mid:0", "a=sendrecv", "a=rtcp-mux",
            "a=rtpmap:111 opus/48000/2", "a=fmtp:111 minptime=10;useinbandfec=1", "a=rtpmap:0 PCMU/8000", "a=rtpmap:8 PCMA/8000",
            "a=rtpmap:101 telephone-event/8000", "a=ssrc:${id % 100000000} cname:far",
        ).joinToString("\r\n", postfix = "\r\n")
    }

    companion object {
        const val ALLOW = "INVITE,ACK,CANCEL,BYE,OPTIONS,NOTIFY"
        private val ended = setOf("ended")
    }
}
