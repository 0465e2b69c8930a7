// Stand-in for the app's REST server: the in-memory state and the work each endpoint does
// (accounts, sessions, numbers, messages, contacts, calls, billing stand-in). Routes.kt maps HTTP onto it.
package com.torrerio.stub

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import java.security.SecureRandom
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneOffset
import java.time.temporal.ChronoUnit

/** A refused request: [status] 200 carries a business refusal (`success=false`), others are HTTP errors. */
class Refused(val status: Int, val error: String, val code: String? = null) : Exception(error)

fun refuse(error: String, code: String? = null, status: Int = 200): Nothing = throw Refused(status, error, code)

private val rnd = SecureRandom()
fun randomToken(n: Int = 32) = (1..n).map { "abcdefghijklmnopqrstuvwxyz0123456789"[rnd.nextInt(36)] }.joinToString("")
fun digits(n: Int) = (1..n).map { '0' + rnd.nextInt(10) }.joinToString("")
fun now(): String = Instant.now().truncatedTo(ChronoUnit.SECONDS).toString()

/** Numbers compare by their last 10 digits, as the app does. */
fun d10(s: String?) = s.orEmpty().filter { it.isDigit() }.takeLast(10)

class Account(val id: String, var email: String, var password: String, var firstName: String, var lastName: String) {
    var displayName = ""; var plan = ""; var emailVerified = false; var language: String? = null; var timezone: String? = null
    var twoFactor = false; var status = "active"; var failed = 0; var lockedUntil: Instant? = null
    var emailCode = digits(6); val referralCode = randomToken(8).uppercase(); var friendsJoined = 0
    val sipUser = "tr$id"; var sipPassword = randomToken(16)
    var balanceMinor = 0; var badge = 0
    val pushTokens = mutableListOf<PushTokenReq>(); val blocked = mutableListOf<BlockedDto>()
    val tickets = mutableListOf<TicketReq>(); val ratings = mutableListOf<RatingReq>(); val upgrades = mutableListOf<String>()
    val receipts = mutableListOf<String>(); val portIns = mutableListOf<PortInReq>()
    fun dto() = UserDto(id, email, firstName, lastName, displayName, plan, emailVerified)
}

class Session(val id: String, val token: String, val accountId: String, val device: String, val ip: String) {
    val createdAt = now(); var line: Long? = null; var group: Long? = null; var revoked: String? = null
}

class Lease(val id: String, val oid: Long, val accountId: String, var e164: String, val areaCode: String, var status: String) {
    var reservedUntil: Instant = Instant.now().plus(15, ChronoUnit.MINUTES); var plan: String? = null; var label: String? = null
    var origin = "selected"; val pin = digits(6); var state: String? = null
    var settings = VoiceSettingsReq("personal", true, 25, "default", null); var forwarding = ForwardResp(true, false, null)
}

class Group(val gid: Long, val accountId: String, val note: String?, val members: MutableList<Long>, var defaultOid: Long?)
class Msg(val id: Long, val accountId: String, val leaseId: String?, val direction: String, val from: String, val to: String, val body: String, val status: String) {
    val at = now(); var read = direction == "outbound"
    fun dto() = MessageDto(id.toString(), leaseId, direction, from, to, body, at, status, read)
}
class ChangeRecord(val resp: ChangeResp)

/** The whole server state. Every public member runs under the store's lock (see Routes.kt `tx`). */
class Store {
    private val json = Json { ignoreUnknownKeys = true }
    private var seq = 1000L
    fun next() = ++seq
    val accounts = mutableListOf<Account>()
    val sessions = mutableListOf<Session>()
    val leases = mutableListOf<Lease>()
    val groups = mutableListOf<Group>()
    val messages = mutableListOf<Msg>()
    val calls = mutableMapOf<String, MutableList<CallLogDto>>()
    val contacts = mutableMapOf<String, MutableList<ContactDto>>()
    val payments = mutableMapOf<String, MutableList<PaymentDto>>()
    private val changes = mutableMapOf<String, ChangeRecord>()
    val catalog: List<CatalogDto> = json.decodeFromString(resource("numbers.json").decodeToString())
    var release: JsonObject = json.decodeFromString(resource("release.json").decodeToString())
    val promos: Map<String, Int> = json.decodeFromString(resource("promos.json").decodeToString())
    val voicemailAudio: ByteArray = resource("voicemail.wav")
    /** When on, register answers the email code as devOtp, as a development server does (off by default). */
    var devOtp = false

    fun reset() {
        accounts.clear(); sessions.clear(); leases.clear(); groups.clear(); messages.clear()
        calls.clear(); contacts.clear(); payments.clear(); changes.clear()
    }

    // ---------------- accounts and sessions ----------------
    fun account(email: String) = accounts.firstOrNull { it.email == email.trim().lowercase() } ?: refuse("No such account", "not_found", 404)

    /** The session of a bearer token; an unknown or ended session is refused with its reason code. */
    fun session(token: String?): Session {
        val s = sessions.firstOrNull { it.token == token } ?: refuse("Not signed in", "session_other", 401)
        s.revoked?.let { refuse("Signed out", it, 401) }
        return s
    }
    fun owner(s: Session) = accounts.first { it.id == s.accountId }

    private fun open(a: Account, device: String?, ip: String) =
        Session("s${next()}", randomToken(40), a.id, device.orEmpty(), ip).also { sessions += it }

    fun register(r: RegisterReq, ip: String): AuthResp {
        val email = r.email.trim().lowercase()
        if (!email.contains("@")) refuse("Please enter a valid email address", "invalid_email")
        if (r.password.length < 8) refuse("Password must be at least 8 characters", "weak_password")
        if (accounts.any { it.email == email }) refuse("This email is already registered", "email_taken")
        val a = Account("${next()}", email, r.password, r.firstName, r.lastName)
        r.referralCode?.let { c -> accounts.firstOrNull { it.referralCode.equals(c.trim(), true) }?.let { it.friendsJoined++ } }
        accounts += a
        val s = open(a, null, ip)
        return AuthResp(true, s.token, a.dto(), lines = emptyList(), groups = emptyList(), devOtp = a.emailCode.takeIf { devOtp })
    }

    fun login(r: LoginReq, ip: String): AuthResp {
        val a = accounts.firstOrNull { it.email == (r.email ?: r.account).trim().lowercase() } ?: refuse("Wrong email or password", "denied")
        val locked = a.lockedUntil?.isAfter(Instant.now()) == true
        if (locked) refuse("Too many attempts, try again later", "too_many_attempts")
        if (a.password != r.password) {
            if (++a.failed >= 5) { a.failed = 0; a.lockedUntil = Instant.now().plus(15, ChronoUnit.MINUTES) }
            refuse("Wrong email or password", "wrong_password")
        }
        a.failed = 0; a.lockedUntil = null
        when (a.status) {
            "suspended" -> refuse("This account is suspended", "suspended")
            "expired" -> refuse("This account has expired", "expired")
            "disabled" -> refuse("This account is disabled", "disabled")
        }
        val s = open(a, listOfNotNull(r.deviceName, r.platform).filter { it.isNotBlank() }.joinToString(" · "), ip)
        val lines = lines(a); val grps = groups.filter { it.accountId == a.id }
        // One usable line and no group: the session takes it at once; otherwise the app shows its picker.
        if (grps.isEmpty() && lines.size == 1 && usable(lines[0])) take(s, lines[0])
        return AuthResp(
            true, s.token, a.dto(), lines = lines.map { lineDto(it, s) }, groups = grps.map { groupDto(it, s) },
            currentLine = lines.firstOrNull { it.oid == s.line }?.let { lineDto(it, s) },
        )
    }

    fun me(s: Session) = MeResp(user = owner(s).dto())
    /** Signing out a session that has already ended (replaced, suspended...) still succeeds. */
    fun logout(token: String?) {
        val s = sessions.firstOrNull { it.token == token } ?: refuse("Not signed in", "session_other", 401)
        if (s.revoked == null) s.revoked = "session_logout"
    }

    fun forgotPassword(email: String) {
        accounts.firstOrNull { it.email == email.trim().lowercase() }?.let { it.emailCode = digits(6) }
    }
    fun resendOtp(s: Session) { owner(s).emailCode = digits(6) }
    fun verifyOtp(s: Session, code: String): AuthResp {
        val a = owner(s)
        if (code.trim() != a.emailCode) refuse("Invalid code", "invalid_code")
        a.emailVerified = true; a.emailCode = digits(6)
        return AuthResp(true, s.token, a.dto())
    }
    fun changePassword(s: Session, r: PasswordReq) {
        val a = owner(s)
        if (r.oldPassword != a.password) refuse("Current password is incorrect", "wrong_password")
        if (r.newPassword.length < 8) refuse("Password must be at least 8 characters", "weak_password")
        a.password = r.newPassword
        sessions.filter { it.accountId == a.id && it !== s && it.revoked == null }.forEach { it.revoked = "session_password_changed" }
    }
    fun updateProfile(s: Session, r: ProfileReq) {
        val a = owner(s)
        r.firstName?.let { a.firstName = it }; r.lastName?.let { a.lastName = it }
        r.language?.let { a.language = it }; r.timezone?.let { a.timezone = it }
    }
    fun sessions(s: Session) = SessionsResp(sessions = sessions.filter { it.accountId == s.accountId && it.revoked == null }
        .map { SessionDto(it.id, it.device, it.ip, it.createdAt, it === s) })
    fun toggle2fa(s: Session, on: Boolean) { owner(s).twoFactor = on }
    fun deleteAccount(s: Session) {
        val a = owner(s)
        leases.removeAll { it.accountId == a.id }; groups.removeAll { it.accountId == a.id }; messages.removeAll { it.accountId == a.id }
        sessions.filter { it.accountId == a.id }.forEach { it.revoked = "session_other" }
        accounts.remove(a)
    }

    // ---------------- lines and groups ----------------
    fun lines(a: Account) = leases.filter { it.accountId == a.id && it.status != "reserved" }
    private fun usable(l: Lease) = l.status == "active" && l.state == null && l.plan != null
    private fun live(except: Session) = sessions.filter { it.revoked == null && it !== except }

    fun lineDto(l: Lease, s: Session) = LineDto(
        l.oid, l.e164, l.plan, l.status, s.line == l.oid, live(s).any { it.line == l.oid },
        LineFeatures(l.settings.vmEnabled ?: true), l.label, l.state,
    )
    fun groupDto(g: Group, s: Session) = GroupDto(
        g.gid, g.note, "active",
        g.members.mapNotNull { oid -> leases.firstOrNull { it.oid == oid } }.map { MemberDto(it.oid, it.e164, it.label, it.state ?: "standby", it.oid == g.defaultOid) },
        s.group == g.gid, live(s).any { it.group == g.gid },
    )

    private fun take(s: Session, l: Lease) {
        live(s).filter { it.line == l.oid }.forEach { it.revoked = "session_replaced" }
        s.line = l.oid; s.group = null
    }

    fun appLines(s: Session) = owner(s).let { a -> LinesResp(lines = lines(a).map { lineDto(it, s) }, groups = groups.filter { it.accountId == a.id }.map { groupDto(it, s) }) }

    fun selectLine(s: Session, oid: Long): LineResp {
        val l = lines(owner(s)).firstOrNull { it.oid == oid } ?: refuse("Number not found", "not_found")
        if (!usable(l)) refuse("This number can't be used", l.state ?: "suspended")
        take(s, l)
        return LineResp(line = lineDto(l, s))
    }
    fun selectGroup(s: Session, gid: Long): GroupResp {
        val g = groups.firstOrNull { it.gid == gid && it.accountId == s.accountId } ?: refuse("Group not found", "not_found")
        live(s).filter { it.group == gid }.forEach { it.revoked = "session_group_replaced" }
        s.group = gid; s.line = null
        return GroupResp(group = groupDto(g, s))
    }
    fun groupDefault(s: Session, oid: Long): GroupResp {
        val g = groups.firstOrNull { it.accountId == s.accountId && (it.gid == s.group || s.group == null) && oid in it.members }
            ?: refuse("Number is not in the group", "not_found")
        g.defaultOid = oid
        return GroupResp(group = groupDto(g, s))
    }
    fun lastLine(s: Session, peer: String): LastLineResp {
        val p = d10(peer)
        val fromMsg = messages.filter { it.accountId == s.accountId && d10(if (it.direction == "inbound") it.from else it.to) == p }
            .maxByOrNull { it.id }?.let { d10(if (it.direction == "inbound") it.to else it.from) }
        val fromCall = calls[s.accountId].orEmpty().firstOrNull { d10(if (it.direction == "inbound") it.fromNumber else it.toNumber) == p }?.lineNumber
        val ours = d10(fromMsg ?: fromCall)
        val l = lines(owner(s)).firstOrNull { ours.isNotEmpty() && d10(it.e164) == ours }
        return LastLineResp(oid = l?.oid, number = l?.e164)
    }

    fun sipConfig(s: Session, wsUrl: String, domain: String): SipConfigResp {
        val a = owner(s)
        val g = groups.firstOrNull { it.gid == s.group }
        val mine = lines(a).filter { it.status == "active" }
        val ls = when {
            g != null -> mine.filter { it.oid in g.members }
            s.line != null -> mine.filter { it.oid == s.line }
            else -> mine
        }
        if (ls.isEmpty()) refuse("No active number", "line_none")
        val first = ls.first()
        return SipConfigResp(
            sip = SipDto(domain, wsUrl, a.sipUser, a.sipPassword, a.displayName.ifBlank { "${a.firstName} ${a.lastName}".trim() }),
            lines = ls.map { SipLineDto(it.oid, it.e164, it.label, it.state ?: "standby", null) },
            defaultOid = g?.defaultOid ?: s.line ?: first.oid, group = g?.let { SipGroupDto(it.note) },
            state = (if (g == null) first.state else null) ?: "standby", minutesBackAt = null,
        )
    }

    // ---------------- numbers ----------------
    private fun held(e164: String) = leases.any { d10(it.e164) == d10(e164) && (it.status != "reserved" || it.reservedUntil.isAfter(Instant.now())) }
    fun lease(s: Session, id: String) = leases.firstOrNull { it.id == id && it.accountId == s.accountId } ?: refuse("Number not found", "not_found", 404)

    fun catalog(area: String?): CatalogResp {
        val list = catalog.filter { !held(it.number) && (area.isNullOrBlank() || it.areaCode == area.trim()) }
        return CatalogResp(total = list.size, catalog = list)
    }
    fun reserve(s: Session, e164: String): ReserveResp {
        leases.firstOrNull { d10(it.e164) == d10(e164) && it.accountId == s.accountId && it.status == "reserved" && it.reservedUntil.isAfter(Instant.now()) }
            ?.let { return ReserveResp(leaseId = it.id, number = it.e164, reservedUntil = it.reservedUntil.toString(), idempotent = true) }
        val c = catalog.firstOrNull { d10(it.number) == d10(e164) } ?: refuse("Number not found", "not_found")
        if (held(c.number)) refuse("This number is no longer available", "unavailable")
        leases.removeAll { d10(it.e164) == d10(c.number) && it.status == "reserved" }
        val l = Lease("L${next()}", next(), s.accountId, c.number, c.areaCode, "reserved").also { leases += it }
        return ReserveResp(leaseId = l.id, number = l.e164, reservedUntil = l.reservedUntil.toString(), idempotent = false)
    }
    fun reserveAny(s: Session): ReserveResp =
        reserve(s, catalog.firstOrNull { !held(it.number) && it.selectionFee == null }?.number ?: refuse("No numbers available", "none_available"))

    fun activate(s: Session, leaseId: String): ActivateResp {
        val l = lease(s, leaseId)
        if (l.status == "reserved") {
            if (!l.reservedUntil.isAfter(Instant.now())) refuse("The reservation has expired", "expired")
            l.status = "active"; l.plan = owner(s).plan.ifBlank { "starter" }
        }
        return ActivateResp(leaseId = l.id, status = l.status)
    }
    fun myNumbers(s: Session) = MyNumbersResp(numbers = lines(owner(s)).map(::numberDto))
    fun numberDto(l: Lease) = NumberDto(l.id, l.e164, formatUs(l.e164), l.areaCode, l.state ?: l.status, l.origin, l.plan.orEmpty(), l.label)

    /** A number without a selection fee changes at once; one with a fee waits for a payment that this stand-in never takes. */
    fun changeNumber(s: Session, leaseId: String, r: ChangeReq): ChangeResp {
        changes[s.accountId + r.idempotencyKey]?.let { return it.resp }
        val l = lease(s, leaseId)
        val c = catalog.firstOrNull { d10(it.number) == d10(r.newPhoneNumber) } ?: refuse("Number not found", "not_found")
        if (held(c.number)) refuse("This number is no longer available", "unavailable")
        val fee = c.selectionFee?.minor ?: 0
        val resp = if (fee > 0) {
            val secret = intent(s, fee / 100.0, "Number change to ${c.number}")
            ChangeResp(requiresPayment = true, clientSecret = secret, op = ChangeOp("chg${next()}", "requires_payment", false, fee), newNumber = NewNumber(c.number, l.id))
        } else {
            l.e164 = c.number
            ChangeResp(requiresPayment = false, clientSecret = null, op = ChangeOp("chg${next()}", "completed", true, 0), newNumber = NewNumber(c.number, l.id))
        }
        changes[s.accountId + r.idempotencyKey] = ChangeRecord(resp)
        return resp
    }

    fun usage(s: Session): UsageResp {
        val a = owner(s)
        val start = LocalDate.now(ZoneOffset.UTC).withDayOfMonth(1)
        val resets = start.plusMonths(1).atStartOfDay().toInstant(ZoneOffset.UTC).toString()
        val since = start.atStartOfDay().toInstant(ZoneOffset.UTC).toString()
        val unlimited = a.plan.contains("unlimited", true) || a.plan.contains("business", true)
        fun amount(used: Int) = Amount(used, if (unlimited) null else 500, unlimited)
        fun minutes(num: String?) = calls[a.id].orEmpty().filter { it.createdAt >= since && (num == null || d10(it.lineNumber) == d10(num)) }.sumOf { (it.durationSec + 59) / 60 }
        fun texts(num: String?) = messages.count { it.accountId == a.id && it.direction == "outbound" && it.at >= since && (num == null || d10(it.from) == d10(num)) }
        return UsageResp(
            resetsOn = resets, minutes = amount(minutes(null)), texts = amount(texts(null)),
            lines = lines(a).map { LineUsageDto(it.oid, it.e164, it.label, amount(minutes(it.e164)), amount(texts(it.e164)), resets) },
        )
    }

    fun voiceSettings(s: Session, leaseId: String) = lease(s, leaseId).let {
        VoiceSettingsResp(leaseId = it.id, number = it.e164, callMode = it.settings.callMode!!, vmEnabled = it.settings.vmEnabled!!,
            ringSeconds = it.settings.ringSeconds!!, greetingType = it.settings.greetingType!!, greetingText = it.settings.greetingText)
    }
    fun setVoiceSettings(s: Session, leaseId: String, r: VoiceSettingsReq) {
        val l = lease(s, leaseId); val o = l.settings
        if (r.ringSeconds != null && r.ringSeconds !in 5..120) refuse("Ring time must be between 5 and 120 seconds", "invalid")
        l.settings = VoiceSettingsReq(r.callMode ?: o.callMode, r.vmEnabled ?: o.vmEnabled, r.ringSeconds ?: o.ringSeconds, r.greetingType ?: o.greetingType, r.greetingText ?: o.greetingText)
    }
    fun forwarding(s: Session, leaseId: String) = lease(s, leaseId).forwarding
    fun setForwarding(s: Session, r: ForwardReq) {
        val l = lease(s, r.leaseId)
        if (r.enabled && d10(r.forwardTo).length < 10) refuse("Enter the number to forward to", "invalid_number")
        l.forwarding = ForwardResp(true, r.enabled, r.forwardTo?.takeIf { it.isNotBlank() })
    }

    fun portIn(s: Session, r: PortInReq) {
        if (d10(r.phoneNumber).length < 10) refuse("Enter a valid phone number", "invalid_number")
        if (r.carrier.isBlank() || r.accountNumber.isBlank() || r.pin.isBlank()) refuse("Carrier, account number and PIN are required", "missing")
        owner(s).portIns += r
    }
    fun portOut(s: Session, leaseId: String) = lease(s, leaseId).let {
        PortOutResp(portOut = PortOutDto(3.0, it.status == "active", 0, it.origin, s.accountId, it.pin))
    }
    fun blocked(s: Session) = BlockedResp(blocked = owner(s).blocked.toList())
    fun block(s: Session, number: String) {
        val a = owner(s)
        if (d10(number).length < 3) refuse("Enter a valid phone number", "invalid_number")
        if (a.blocked.none { d10(it.number) == d10(number) }) {
            val name = contacts[a.id].orEmpty().firstOrNull { d10(it.phone) == d10(number) }?.let { "${it.firstName} ${it.lastName}".trim() }
            a.blocked += BlockedDto(number, name.orEmpty(), now())
        }
    }
    fun unblock(s: Session, number: String) { owner(s).blocked.removeAll { d10(it.number) == d10(number) } }
    fun isBlocked(a: Account, number: String) = a.blocked.any { d10(it.number) == d10(number) }

    fun intl(s: Session) = owner(s).let { IntlResp(dialingLive = it.balanceMinor > 0, balanceMinor = it.balanceMinor, dailyCapMinor = 2000) }
    fun referral(s: Session) = owner(s).let { ReferralResp(referral = ReferralDto(it.referralCode, 5, it.friendsJoined)) }

    // ---------------- messages ----------------
    private fun external(m: Msg) = if (m.direction == "inbound") m.from else m.to
    private fun ours(m: Msg) = if (m.direction == "inbound") m.to else m.from
    private fun unread(accountId: String) = messages.count { it.accountId == accountId && !it.read }

    fun messages(s: Session, limit: Int, peer: String?, line: String?): MessagesResp {
        val all = messages.filter {
            it.accountId == s.accountId && (peer == null || d10(external(it)) == d10(peer)) && (line.isNullOrBlank() || d10(ours(it)) == d10(line))
        }
        return MessagesResp(total = all.size, unread = all.count { !it.read }, messages = all.sortedByDescending { it.id }.take(limit.coerceAtLeast(0)).map { it.dto() })
    }
    fun markRead(s: Session, r: MarkReadReq): MarkReadResp {
        val hit = messages.filter { it.accountId == s.accountId && !it.read && d10(it.from) == d10(r.peer) && (r.line.isNullOrBlank() || d10(it.to) == d10(r.line)) }
        hit.forEach { it.read = true }
        return MarkReadResp(updated = hit.size, unread = unread(s.accountId))
    }
    fun delete(s: Session, r: DeleteReq): DeleteResp {
        val peer = r.peer ?: r.phone
        val cut = r.upTo?.toLongOrNull()
        val gone = messages.filter { m ->
            m.accountId == s.accountId && when {
                r.ids != null -> m.id.toString() in r.ids
                peer != null -> d10(external(m)) == d10(peer) && (r.line.isNullOrBlank() || d10(ours(m)) == d10(r.line)) && (cut == null || m.id <= cut)
                else -> false
            }
        }
        if (r.ids == null && peer == null) refuse("Nothing to delete", "invalid", 400)
        messages.removeAll(gone.toSet())
        return DeleteResp(deleted = gone.size, unread = unread(s.accountId))
    }
    /** Stores the text for the sender; when the recipient is a number of a stub account it lands in that account's list. */
    fun sendSms(s: Session, r: SmsReq) {
        val from = lines(owner(s)).firstOrNull { d10(it.e164) == d10(r.from) && it.status == "active" } ?: refuse("This number is not yours", "not_your_number")
        if (r.body.isBlank()) refuse("The message is empty", "empty")
        if (d10(r.to).length < 10) refuse("Enter a valid phone number", "invalid_number")
        val to = leases.firstOrNull { d10(it.e164) == d10(r.to) && it.status == "active" }
        val delivered = to != null && !isBlocked(accounts.first { it.id == to.accountId }, from.e164)
        messages += Msg(next(), s.accountId, from.id, "outbound", from.e164, r.to, r.body, if (to != null) "delivered" else "sent")
        if (delivered) messages += Msg(next(), to.accountId, to.id, "inbound", from.e164, to.e164, r.body, "received")
    }
    /** A text from outside the stub (control path) to a stub number. */
    fun inboundSms(from: String, to: String, body: String): Long {
        val l = leases.firstOrNull { d10(it.e164) == d10(to) && it.status == "active" } ?: refuse("No such number", "not_found", 404)
        if (isBlocked(accounts.first { it.id == l.accountId }, from)) return 0
        return Msg(next(), l.accountId, l.id, "inbound", from, l.e164, body, "received").also { messages += it }.id
    }
    fun features(s: Session) = FeaturesResp(sms = true, smsLines = lines(owner(s)).filter { it.status == "active" }.map { it.e164 })

    // ---------------- contacts ----------------
    private fun contactDto(id: String, r: ContactReq) = ContactDto(id, r.firstName, r.lastName, r.phone, r.email, r.company, r.isFavorite, r.avatarUrl)
    private fun checkContact(r: ContactReq) { if (r.firstName.isBlank() && r.lastName.isBlank() || d10(r.phone).length < 3) refuse("Name and number are required", "invalid") }
    fun contacts(s: Session) = ContactsResp(contacts = contacts[s.accountId].orEmpty().sortedBy { "${it.firstName} ${it.lastName}".lowercase() })
    fun addContact(s: Session, r: ContactReq) { checkContact(r); contacts.getOrPut(s.accountId) { mutableListOf() } += contactDto("c${next()}", r) }
    fun updateContact(s: Session, id: String, r: ContactReq) {
        checkContact(r)
        val list = contacts[s.accountId].orEmpty().toMutableList()
        val i = list.indexOfFirst { it.id == id }.takeIf { it >= 0 } ?: refuse("Contact not found", "not_found", 404)
        contacts[s.accountId]!![i] = contactDto(id, r)
    }
    fun deleteContact(s: Session, id: String) {
        if (contacts[s.accountId]?.removeAll { it.id == id } != true) refuse("Contact not found", "not_found", 404)
    }

    // ---------------- calls and voicemail ----------------
    fun history(s: Session) = HistoryResp(calls = calls[s.accountId].orEmpty().toList())
    /** Records a call (from the SIP stand-in or the control path); voicemailSec > 0 attaches a voicemail. */
    fun recordCall(accountId: String, c: CallLogDto): CallLogDto {
        val vm = (c.voicemailSec ?: 0) > 0
        val rec = c.copy(
            id = "call${next()}", createdAt = c.createdAt.ifBlank { now() },
            voicemailId = if (vm) c.voicemailId ?: "vm${next()}" else null, voicemailRead = if (vm) c.voicemailRead ?: false else null,
        )
        calls.getOrPut(accountId) { mutableListOf() }.add(0, rec)
        return rec
    }
    fun markVoicemailRead(s: Session, id: String) {
        val list = calls[s.accountId] ?: refuse("Voicemail not found", "not_found", 404)
        val i = list.indexOfFirst { it.voicemailId == id }.takeIf { it >= 0 } ?: refuse("Voicemail not found", "not_found", 404)
        list[i] = list[i].copy(voicemailRead = true)
    }
    fun voicemailAudio(s: Session, id: String): ByteArray {
        if (calls[s.accountId].orEmpty().none { it.voicemailId == id }) refuse("Voicemail not found", "not_found", 404)
        return voicemailAudio
    }
    fun placeCall(s: Session, r: PlaceCallReq) {
        val l = lines(owner(s)).firstOrNull { d10(it.e164) == d10(r.from) } ?: refuse("This number is not yours", "not_your_number")
        if (d10(r.to).length < 3) refuse("Enter a valid phone number", "invalid_number")
        recordCall(s.accountId, CallLogDto(direction = "outbound", fromNumber = l.e164, toNumber = r.to, status = "initiated", lineNumber = l.e164))
    }

    // ---------------- app, billing stand-in, support ----------------
    fun pushToken(s: Session, r: PushTokenReq) { owner(s).pushTokens.apply { removeAll { it.token == r.token }; add(r) } }
    fun badge(s: Session, n: Int) { owner(s).badge = n.coerceAtLeast(0) }
    fun release(base: String) = ReleaseResp(release = JsonObject(release.mapValues { (k, v) ->
        if (k == "url") JsonPrimitive(v.toString().trim('"').replace("{base}", base)) else v }))

    /** A payment intent that stays unpaid: this stand-in never charges. */
    fun intent(s: Session, amount: Double, description: String): String {
        if (amount <= 0) refuse("Enter an amount", "invalid_amount")
        val id = "pi_${randomToken(14)}"
        payments.getOrPut(s.accountId) { mutableListOf() }.add(0, PaymentDto(id, amount, "USD", "requires_payment", description, now()))
        return "${id}_secret_${randomToken(12)}"
    }
    fun paymentsHistory(s: Session) = PaymentsResp(payments = payments[s.accountId].orEmpty().toList())
    fun verifyPromo(code: String) = PromoResp(discountMinor = promos[code.trim().uppercase()] ?: refuse("Invalid promo code", "invalid_promo"))
    fun sendReceipt(s: Session, email: String) {
        if (!email.contains("@")) refuse("Enter a valid email address", "invalid_email")
        owner(s).receipts += email.trim()
    }
    fun upgrade(s: Session, plan: String) {
        if (plan.isBlank()) refuse("Choose a plan", "invalid_plan")
        owner(s).apply { upgrades += plan; this.plan = plan }
    }
    fun ticket(s: Session, r: TicketReq) {
        if (r.message.isBlank()) refuse("Write a message", "empty")
        owner(s).tickets += r
    }
    fun rating(s: Session, r: RatingReq) {
        if (r.stars !in 1..5) refuse("Rating must be 1 to 5 stars", "invalid")
        owner(s).ratings += r
    }

    companion object {
        fun resource(name: String): ByteArray =
            Store::class.java.getResourceAsStream("/stub/$name")?.readBytes() ?: error("missing stub resource $name")
        fun formatUs(e164: String): String {
            val d = e164.filter { it.isDigit() }.removePrefix("1")
            return if (d.length == 10) "(${d.take(3)}) ${d.drop(3).take(3)}-${d.drop(6)}" else e164
        }
    }
}
