// Stand-in for the app's REST server: the HTTP routes of every endpoint TorreRioApi calls, plus the
// stub-only control paths under /stub/ that runs and tests use to read or seed state.
package com.torrerio.stub

import io.ktor.http.ContentType
import io.ktor.http.HttpStatusCode
import io.ktor.server.plugins.BadRequestException
import io.ktor.server.plugins.origin
import io.ktor.server.request.host
import io.ktor.server.request.port
import io.ktor.server.request.receive
import io.ktor.server.response.respond
import io.ktor.server.response.respondBytes
import io.ktor.server.routing.Route
import io.ktor.server.routing.RoutingContext
import io.ktor.server.routing.delete
import io.ktor.server.routing.get
import io.ktor.server.routing.post
import io.ktor.server.routing.put
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable
import kotlinx.serialization.SerializationException

// ---- control-path bodies ----
@Serializable data class EmailCode(val email: String, val code: String)
@Serializable data class AccountSeed(val email: String, val status: String? = null, val plan: String? = null, val emailVerified: Boolean? = null, val balanceMinor: Int? = null, val unlock: Boolean = false)
@Serializable data class AccountState(
    val id: String, val email: String, val status: String, val plan: String, val emailVerified: Boolean, val twoFactor: Boolean,
    val language: String?, val timezone: String?, val badge: Int, val balanceMinor: Int, val sipUser: String,
    val pushTokens: List<PushTokenReq>, val tickets: List<TicketReq>, val ratings: List<RatingReq>, val upgrades: List<String>,
    val receipts: List<String>, val portIns: List<PortInReq>, val numbers: List<String>, val sessions: Int,
)
@Serializable data class RevokeSeed(val email: String, val code: String)
@Serializable data class CallSeed(
    val email: String, val direction: String = "inbound", @SerialName("from_number") val fromNumber: String = "", @SerialName("to_number") val toNumber: String = "",
    val status: String = "completed", @SerialName("duration_sec") val durationSec: Int = 0, @SerialName("created_at") val createdAt: String = "",
    @SerialName("voicemail_sec") val voicemailSec: Int? = null, @SerialName("line_number") val lineNumber: String? = null,
)
@Serializable data class SmsSeed(val from: String, val to: String, val body: String)
@Serializable data class GroupSeed(val email: String, val note: String? = null, val numbers: List<String>)
@Serializable data class NumberSeed(val email: String, val number: String? = null)
@Serializable data class LineSeed(val number: String, val state: String? = null, val label: String? = null)
@Serializable data class Id(val id: String)
@Serializable data class Count(val count: Int)

/** One lock for the whole state: the REST routes, the SIP stand-in and in-process callers all go through it. */
val lock = Mutex()

private suspend inline fun <reified T : Any> RoutingContext.reply(crossinline block: suspend () -> T) {
    val result = try {
        lock.withLock { block() }
    } catch (e: Refused) {
        return call.respond(HttpStatusCode.fromValue(e.status), ApiResult(false, e.error, e.code))
    } catch (e: BadRequestException) {
        return call.respond(HttpStatusCode.BadRequest, ApiResult(false, "Bad request", "bad_request"))
    } catch (e: SerializationException) {
        return call.respond(HttpStatusCode.BadRequest, ApiResult(false, "Bad request", "bad_request"))
    }
    if (result is ByteArray) call.respondBytes(result, ContentType.parse("audio/wav")) else call.respond(result)
}

private fun RoutingContext.token(): String? =
    call.request.headers["Authorization"]?.removePrefix("Bearer")?.trim()?.takeIf { it.isNotEmpty() }

private fun RoutingContext.ip() = call.request.origin.remoteHost
private fun RoutingContext.base() = "http://${call.request.host()}:${call.request.port()}"
private fun RoutingContext.param(name: String) = call.parameters[name] ?: throw BadRequestException(name)

fun Route.restRoutes(store: Store) {
    val ok = ApiResult()
    suspend fun RoutingContext.s() = store.session(token())

    // ---- auth and account ----
    post("/api/auth/login") { reply { store.login(call.receive(), ip()) } }
    post("/api/auth/register") { reply { store.register(call.receive(), ip()) } }
    get("/api/auth/me") { reply { store.me(s()) } }
    post("/api/auth/verify-otp") { reply { store.verifyOtp(s(), call.receive<CodeReq>().code) } }
    post("/api/auth/resend-otp") { reply { store.resendOtp(s()); ok } }
    post("/api/auth/forgot-password") { reply { store.forgotPassword(call.receive<EmailReq>().email); ok } }
    post("/api/auth/change-password") { reply { store.changePassword(s(), call.receive()); ok } }
    put("/api/auth/profile") { reply { store.updateProfile(s(), call.receive()); ok } }
    get("/api/auth/sessions") { reply { store.sessions(s()) } }
    post("/api/auth/2fa/toggle") { reply { store.toggle2fa(s(), call.receive<ToggleReq>().enabled); ok } }
    delete("/api/auth/account") { reply { store.deleteAccount(s()); ok } }
    post("/api/app/logout") { reply { store.logout(token()); ok } }

    // ---- lines and groups ----
    get("/api/app/lines") { reply { store.appLines(s()) } }
    post("/api/app/select-line") { reply { store.selectLine(s(), call.receive<OidReq>().oid) } }
    post("/api/app/select-group") { reply { store.selectGroup(s(), call.receive<GidReq>().gid) } }
    put("/api/app/group-default") { reply { store.groupDefault(s(), call.receive<OidReq>().oid) } }
    get("/api/app/last-line") { reply { store.lastLine(s(), call.request.queryParameters["peer"].orEmpty()) } }
    get("/api/voice/sip-config") { reply { store.sipConfig(s(), base().replace("http://", "ws://") + "/sip", call.request.host()) } }

    // ---- numbers ----
    get("/api/mobile/my-numbers") { reply { store.myNumbers(s()) } }
    get("/api/mobile/catalog") { reply { s(); store.catalog(call.request.headers["x-area"]) } }
    post("/api/mobile/numbers/reserve") { reply { store.reserve(s(), call.receive<E164Req>().e164) } }
    post("/api/mobile/numbers/reserve-any") { reply { store.reserveAny(s()) } }
    post("/api/mobile/numbers/activate") { reply { store.activate(s(), call.receive<LeaseReq>().leaseId) } }
    post("/api/mobile/numbers/{leaseId}/change") { reply { store.changeNumber(s(), param("leaseId"), call.receive()) } }
    get("/api/mobile/usage") { reply { store.usage(s()) } }
    get("/api/mobile/numbers/{leaseId}/voice-settings") { reply { store.voiceSettings(s(), param("leaseId")) } }
    put("/api/mobile/numbers/{leaseId}/voice-settings") { reply { store.setVoiceSettings(s(), param("leaseId"), call.receive()); ok } }
    get("/api/voice/call-forwarding") { reply { store.forwarding(s(), call.request.queryParameters["leaseId"].orEmpty()) } }
    put("/api/voice/call-forwarding") { reply { store.setForwarding(s(), call.receive()); ok } }
    post("/api/numbers/port-in") { reply { store.portIn(s(), call.receive()); ok } }
    get("/api/mobile/numbers/{leaseId}/port-out") { reply { store.portOut(s(), param("leaseId")) } }
    get("/api/numbers/blocked") { reply { store.blocked(s()) } }
    post("/api/numbers/block") { reply { store.block(s(), call.receive<NumberReq>().number); ok } }
    post("/api/numbers/unblock") { reply { store.unblock(s(), call.receive<NumberReq>().number); ok } }
    get("/api/mobile/intl") { reply { store.intl(s()) } }
    post("/api/mobile/intl/topup-intent") { reply { val s = s(); SecretResp(clientSecret = store.intent(s, call.receive<AmountReq>().amountMinor / 100.0, "International credit")) } }
    get("/api/mobile/referral") { reply { store.referral(s()) } }

    // ---- messages ----
    get("/api/mobile/messages") {
        val q = call.request.queryParameters
        reply { store.messages(s(), q["limit"]?.toIntOrNull() ?: 50, q["peer"], q["line"]) }
    }
    post("/api/mobile/messages/read") { reply { store.markRead(s(), call.receive()) } }
    post("/api/mobile/messages/delete") { reply { store.delete(s(), call.receive()) } }
    get("/api/sms/history") { reply { store.messages(s(), Int.MAX_VALUE, null, null) } }
    post("/api/sms/send") { reply { store.sendSms(s(), call.receive()); ok } }
    get("/api/app/features") { reply { store.features(s()) } }

    // ---- contacts ----
    get("/api/contacts") { reply { store.contacts(s()) } }
    post("/api/contacts") { reply { store.addContact(s(), call.receive()); ok } }
    put("/api/contacts/{id}") { reply { store.updateContact(s(), param("id"), call.receive()); ok } }
    delete("/api/contacts/{id}") { reply { store.deleteContact(s(), param("id")); ok } }

    // ---- calls and voicemail ----
    get("/api/voice/history") { reply { store.history(s()) } }
    post("/api/voice/call") { reply { store.placeCall(s(), call.receive()); ok } }
    put("/api/app/voicemails/{id}/read") { reply { store.markVoicemailRead(s(), param("id")); ok } }
    get("/api/app/voicemails/{id}/audio") { reply { store.voicemailAudio(s(), param("id")) } }

    // ---- app ----
    post("/api/app/push-token") { reply { store.pushToken(s(), call.receive()); ok } }
    post("/api/app/badge") { reply { store.badge(s(), call.receive<CountReq>().count); ok } }
    get("/api/release/android") { reply { store.release(base()) } }

    // ---- billing stand-in (never charges) and support ----
    post("/api/payments/create-intent") { reply { val s = s(); val r = call.receive<IntentReq>(); SecretResp(clientSecret = store.intent(s, r.amount, r.description ?: "Payment")) } }
    get("/api/payments/history") { reply { store.paymentsHistory(s()) } }
    post("/api/payments/verify-promo") { reply { s(); store.verifyPromo(call.receive<CodeReq>().code) } }
    post("/api/payments/send-receipt") { reply { store.sendReceipt(s(), call.receive<EmailReq>().email); ok } }
    post("/api/subscriptions/upgrade") { reply { store.upgrade(s(), call.receive<PlanReq>().plan); ok } }
    post("/api/support/ticket") { reply { store.ticket(s(), call.receive()); ok } }
    post("/api/support/rating") { reply { store.rating(s(), call.receive()); ok } }
}

/** Stub-only control paths (no auth): read an account's email code, seed state, end sessions. */
fun Route.controlRoutes(store: Store, sip: SipStub) {
    get("/stub/email-code") { reply { store.account(param("email")).let { EmailCode(it.email, it.emailCode) } } }
    get("/stub/account") { reply { store.state(store.account(param("email"))) } }
    post("/stub/account") { reply { store.seedAccount(call.receive()) } }
    post("/stub/revoke") { reply { call.receive<RevokeSeed>().let { Count(store.revoke(it.email, it.code)) } } }
    post("/stub/calls") { reply { store.seedCall(call.receive()) } }
    post("/stub/sms") { reply { call.receive<SmsSeed>().let { Id(store.inboundSms(it.from, it.to, it.body).toString()) } } }
    post("/stub/group") { reply { Id(store.seedGroup(call.receive()).toString()) } }
    post("/stub/number") { reply { store.grantNumber(call.receive()) } }
    post("/stub/line") { reply { store.seedLine(call.receive()); ApiResult() } }
    post("/stub/release") { reply { store.release = call.receive(); ApiResult() } }
    post("/stub/dev-otp") { reply { store.devOtp = call.receive<ToggleReq>().enabled; ApiResult() } }
    post("/stub/reset") { reply { store.reset(); sip.calls.clear(); ApiResult() } }

    // ---- the SIP stand-in's far end ----
    get("/stub/sip/state") { reply { sip.state() } }
    post("/stub/sip/call") { reply { sip.incoming(call.receive()) } }
    post("/stub/sip/answer") { reply { sip.answer(call.receive()); ApiResult() } }
    post("/stub/sip/reject") { reply { sip.reject(call.receive()); ApiResult() } }
    post("/stub/sip/hangup") { reply { sip.hangup(call.receive()); ApiResult() } }
    post("/stub/sip/reinvite") { reply { sip.reinvite(call.receive()); ApiResult() } }
    post("/stub/sip/notify") { reply { Count(sip.notify(call.receive())) } }
    post("/stub/sip/password") { reply { sip.password(call.receive()); ApiResult() } }
    post("/stub/sip/auto") { reply { sip.autoAnswerMs = call.receive<SipCtl>().answerAfterMs; ApiResult() } }
}

// ---- control-path work (kept here, beside the routes that serve it) ----
fun Store.state(a: Account) = AccountState(
    a.id, a.email, a.status, a.plan, a.emailVerified, a.twoFactor, a.language, a.timezone, a.badge, a.balanceMinor, a.sipUser,
    a.pushTokens.toList(), a.tickets.toList(), a.ratings.toList(), a.upgrades.toList(), a.receipts.toList(), a.portIns.toList(),
    lines(a).map { it.e164 }, sessions.count { it.accountId == a.id && it.revoked == null },
)

fun Store.seedAccount(r: AccountSeed): AccountState {
    val a = account(r.email)
    r.status?.let { a.status = it }; r.plan?.let { a.plan = it }; r.emailVerified?.let { a.emailVerified = it }
    r.balanceMinor?.let { a.balanceMinor = it }
    if (r.unlock) { a.failed = 0; a.lockedUntil = null }
    return state(a)
}

/** Ends every live session of the account with the reason code the app will be told (e.g. session_replaced). */
fun Store.revoke(email: String, code: String): Int {
    val a = account(email)
    return sessions.filter { it.accountId == a.id && it.revoked == null }.onEach { it.revoked = code }.size
}

fun Store.seedCall(r: CallSeed): CallLogDto {
    val a = account(r.email)
    val line = r.lineNumber ?: (if (r.direction == "inbound") r.toNumber else r.fromNumber).ifBlank { lines(a).firstOrNull()?.e164.orEmpty() }
    return recordCall(a.id, CallLogDto("", r.direction, r.fromNumber, r.toNumber, r.status, r.durationSec, r.createdAt, null, r.voicemailSec, null, line))
}

fun Store.seedGroup(r: GroupSeed): Long {
    val a = account(r.email)
    val oids = r.numbers.map { n -> lines(a).firstOrNull { d10(it.e164) == d10(n) }?.oid ?: refuse("Not a number of this account: $n", "not_found", 404) }
    return Group(next(), a.id, r.note, oids.toMutableList(), oids.firstOrNull()).also { groups += it }.gid
}

private var granted = 0

/** Gives the account an active number outside the catalogue (a test range), so seeding never uses up the catalogue. */
fun Store.grantNumber(r: NumberSeed): NumberDto {
    val a = account(r.email)
    var n = r.number
    while (n == null || leases.any { d10(it.e164) == d10(n) }) { n = "+1%03d55501%02d".format(250 + granted / 100, granted % 100); granted++ }
    val l = Lease("L${next()}", next(), a.id, n, d10(n).take(3), "active").also { it.plan = a.plan.ifBlank { "starter" }; leases += it }
    return numberDto(l)
}

/** Sets a number's state (suspended, expired, stored, minutes_out, or null for normal); a suspended one ends the sessions holding it. */
fun Store.seedLine(r: LineSeed) {
    val l = leases.firstOrNull { d10(it.e164) == d10(r.number) && it.status != "reserved" } ?: refuse("No such number", "not_found", 404)
    l.state = r.state; r.label?.let { l.label = it }
    if (r.state == "suspended") sessions.filter { it.line == l.oid && it.revoked == null }.forEach { it.revoked = "session_suspended" }
}
