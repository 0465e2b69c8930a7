package com.torrerio.testing

import com.torrerio.stub.StubServer
import kotlinx.serialization.encodeToString
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.runner.Description
import org.junit.runner.notification.RunListener
import java.net.URI
import java.net.http.HttpClient
import java.net.http.HttpRequest
import java.net.http.HttpResponse
import java.util.concurrent.atomic.AtomicInteger

/**
 * Test fixture for the stand-ins in stubs/server: one in-process server per test JVM on a free port,
 * with the app pointed at it through the `torrerio.api` system property. [StubListener] starts it
 * before the first test (so before any Application.onCreate); [start] does the same when called first.
 * Everything else talks to the server over its HTTP API and its /stub/ control paths, so it works
 * the same from inside the Robolectric sandbox.
 */
object Stubs {
    private const val PROP = "torrerio.api"
    private val http = HttpClient.newHttpClient()
    private val seq = AtomicInteger()

    /** Starts the server once per JVM and sets `torrerio.api`; returns its base URL. */
    @Synchronized
    fun start(): String = System.getProperty(PROP)?.takeIf { it.startsWith("http://127.0.0.1:") }
        ?: StubServer.start(0).baseUrl.also { System.setProperty(PROP, it) }

    val baseUrl: String get() = start()

    data class Account(val email: String, val password: String, val token: String, val numbers: List<String>)

    fun uniqueEmail(prefix: String = "user") = "$prefix${System.nanoTime() % 100000}-${seq.incrementAndGet()}@example.com"

    /** Registers through the REST API and gives the account [numbers] active numbers (a test range outside the catalogue). */
    fun register(email: String = uniqueEmail(), password: String = "Passw0rd1", numbers: Int = 1, firstName: String = "Test", lastName: String = "User"): Account {
        val r = post("/api/auth/register", """{"email":"$email","password":"$password","firstName":"$firstName","lastName":"$lastName"}""")
        check(r["success"]?.jsonPrimitive?.content == "true") { "register failed: $r" }
        val token = r["token"]!!.jsonPrimitive.content
        val list = (1..numbers).map { post("/stub/number", """{"email":"$email"}""")["e164"]!!.jsonPrimitive.content }
        return Account(email, password, token, list)
    }

    /** The current email (OTP / reset) code of an account. */
    fun emailCode(email: String): String = get("/stub/email-code?email=$email")["code"]!!.jsonPrimitive.content

    /** The account as the server holds it: status, plan, pushTokens, tickets, ratings, upgrades, numbers, sessions... */
    fun account(email: String): JsonObject = get("/stub/account?email=$email")

    /** Sets account fields, e.g. `"status":"suspended"` (suspended / expired / disabled), `"plan"`, `"emailVerified"`, `"unlock":true`. */
    fun setAccount(email: String, fieldsJson: String): JsonObject = post("/stub/account", """{"email":"$email",$fieldsJson}""")

    /** Ends every live session of the account with a reason code, e.g. session_replaced or session_suspended. */
    fun revoke(email: String, code: String) = post("/stub/revoke", """{"email":"$email","code":"$code"}""")

    /** Adds a call to the account's voice history; voicemailSec > 0 attaches a voicemail (audio from the seed WAV). */
    fun seedCall(email: String, direction: String, from: String, to: String, status: String = "completed", durationSec: Int = 0, voicemailSec: Int = 0): JsonObject =
        post("/stub/calls", """{"email":"$email","direction":"$direction","from_number":"$from","to_number":"$to","status":"$status","duration_sec":$durationSec,"voicemail_sec":$voicemailSec}""")

    /** A text from an outside number to a stub number. */
    fun inboundSms(from: String, to: String, body: String) = post("/stub/sms", Json.encodeToString(mapOf("from" to from, "to" to to, "body" to body)))

    /** Sets a number's state: suspended (also ends the sessions on it with session_suspended), expired, stored, minutes_out or null. */
    fun setLine(number: String, state: String?) = post("/stub/line", """{"number":"$number","state":${state?.let { "\"$it\"" }}}""")

    /** Puts numbers of the account into an Enterprise group; returns its gid. */
    fun group(email: String, note: String, numbers: List<String>): Long =
        post("/stub/group", """{"email":"$email","note":"$note","numbers":[${numbers.joinToString(",") { "\"$it\"" }}]}""")["id"]!!.jsonPrimitive.content.toLong()

    /** Replaces the release that /api/release/android announces (e.g. a newer versionCode for update tests). */
    fun setRelease(releaseJson: String) = post("/stub/release", releaseJson)

    // ---- the SIP stand-in's far end (callId = null: the latest call in a fitting state) ----
    /** Registrations and calls as the SIP stand-in sees them: {registrations:[{email,username,contact}], calls:[{callId,direction,email,line,peer,state,code,endedBy}], notifies}. */
    fun sipState(): JsonObject = get("/stub/sip/state")
    /** Places an incoming call to the account owning [to]; an offline account gets it when it registers (within 30 s). */
    fun sipCall(to: String, from: String = "+13105550100"): JsonObject = post("/stub/sip/call", """{"to":"$to","from":"$from"}""")
    /** The far end answers the app's ringing outgoing call. */
    fun sipAnswer(callId: String? = null) = post("/stub/sip/answer", ctl(callId))
    /** The far end refuses the app's outgoing call, e.g. 486 "Busy Here" or 403 "Minutes used up". */
    fun sipReject(code: Int = 486, reason: String = "Busy Here", callId: String? = null) =
        post("/stub/sip/reject", """{"code":$code,"reason":"$reason","callId":${callId?.let { "\"$it\"" }}}""")
    /** The far end hangs up: BYE on an established call, CANCEL on an incoming call still ringing. */
    fun sipHangup(callId: String? = null) = post("/stub/sip/hangup", ctl(callId))
    /** A mid-call re-INVITE with a new SDP offer. */
    fun sipReinvite(callId: String? = null) = post("/stub/sip/reinvite", ctl(callId))
    /** NOTIFY check-sync to the account's registered app (it reloads sip-config). */
    fun sipNotify(email: String) = post("/stub/sip/notify", """{"email":"$email"}""")
    /** The far end answers the app's calls by itself after [ms]; null = only when told (the default in tests). */
    fun sipAutoAnswer(ms: Long?) = post("/stub/sip/auto", """{"answerAfterMs":$ms}""")
    private fun ctl(callId: String?) = callId?.let { """{"callId":"$it"}""" } ?: "{}"

    fun get(path: String, token: String? = null): JsonObject = send(HttpRequest.newBuilder(URI(baseUrl + path)).GET(), token)

    fun post(path: String, body: String, token: String? = null): JsonObject =
        send(HttpRequest.newBuilder(URI(baseUrl + path)).POST(HttpRequest.BodyPublishers.ofString(body)), token)

    private fun send(b: HttpRequest.Builder, token: String?): JsonObject {
        b.header("Content-Type", "application/json")
        token?.let { b.header("Authorization", "Bearer $it") }
        val res = http.send(b.build(), HttpResponse.BodyHandlers.ofString())
        return Json.parseToJsonElement(res.body()).jsonObject
    }
}

/** Surefire listener (app/pom.xml): starts the stand-ins before the first test of the JVM. */
class StubListener : RunListener() {
    override fun testRunStarted(description: Description?) {
        Stubs.start()
    }
}
