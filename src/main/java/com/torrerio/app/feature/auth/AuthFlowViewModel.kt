/*
 * Drives the sign-up, login, line or group picking, password reset, OTP and profile screens from
 * one immutable State snapshot held in a StateFlow. Setters and actions replace that snapshot with
 * copy. Network work runs in viewModelScope, and each action calls its navigation callback only
 * after success. Login either saves the session to TokenStore straight away or holds it in pending
 * until pickLine or pickGroup succeeds or cancelPick drops it. Sign-up saves its session, then
 * starts the OTP countdown that resendOtp checks.
 */
package com.torrerio.app.feature.auth

import android.os.Build
import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.torrerio.shared.i18n.Strings
import com.torrerio.shared.model.Line
import com.torrerio.shared.model.LineGroup
import com.torrerio.shared.model.LineState
import com.torrerio.shared.model.User
import com.torrerio.shared.network.LoginRequest
import com.torrerio.shared.network.TorreRioApi
import com.torrerio.shared.network.RegisterRequest
import com.torrerio.shared.repository.AccountRepository
import com.torrerio.shared.repository.LineRepository
import com.torrerio.shared.repository.TokenStore
import com.torrerio.shared.repository.toGroup
import com.torrerio.shared.repository.toDomain
import com.torrerio.shared.repository.toLine
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * State and actions for the auth flow: sign-up, login, line/group picking,
 * password reset, OTP verification and profile entry.
 */
class AuthFlowViewModel(
    private val api: TorreRioApi,
    private val store: TokenStore,
    private val lineRepo: LineRepository,
    private val account: AccountRepository,
) : ViewModel() {

    /**
     * Every field has a default, so State() is the empty form; the loading and picking flags are
     * there so the UI can show progress while calls run.
     */
    data class State(
        // Sign-up fields
        val email: String = "",
        val password: String = "",
        val confirm: String = "",
        val referral: String = "",
        val agree: Boolean = false,
        // Login
        val loginEmail: String = "",
        val loginPassword: String = "",
        // Forgot password
        val forgotEmail: String = "",
        val resetSentEmail: String = "",
        // OTP
        val otp: String = "",
        val devOtp: String = "",
        val otpSeconds: Int = 60,
        // Profile
        val firstName: String = "",
        val lastName: String = "",
        val phone: String = "",
        val address: String = "",
        val country: String = "",
        // Flow
        val loading: Boolean = false,
        val error: String? = null,
        val toast: String? = null,
        /** True once the user is signed in. */
        val loggedIn: Boolean = false,
        // Line/group picker shown after login when no line or group is current.
        val pickLines: List<Line> = emptyList(),
        val pickGroups: List<LineGroup> = emptyList(),
        val picking: Boolean = false,
    )

    /**
     * Only this class writes the flow; callers get the read-only view below.
     */
    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()
    /**
     * Token and user from a login that still needs a line or group. It is set only in login and
     * cleared by a successful pick or by cancelPick. While it is set, nothing is written to the
     * store.
     */
    private var pending: Pair<String, User>? = null

    /**
     * update retries its lambda until the compare-and-set succeeds, so setters and coroutines do
     * not overwrite each other's fields. The text setters for email and password also clear error.
     */
    fun setEmail(v: String) = _state.update { it.copy(email = v, error = null) }
    fun setPassword(v: String) = _state.update { it.copy(password = v, error = null) }
    fun setConfirm(v: String) = _state.update { it.copy(confirm = v, error = null) }
    /**
     * Referral codes are stored uppercased as typed, e.g. "ab12" becomes "AB12".
     */
    fun setReferral(v: String) = _state.update { it.copy(referral = v.uppercase()) }
    fun setAgree(v: Boolean) = _state.update { it.copy(agree = v) }

    fun setLoginEmail(v: String) = _state.update { it.copy(loginEmail = v, error = null) }
    fun setLoginPassword(v: String) = _state.update { it.copy(loginPassword = v, error = null) }
    fun setForgotEmail(v: String) = _state.update { it.copy(forgotEmail = v, error = null) }
    /**
     * Keeps only digits and at most six of them, e.g. "12-34 567" becomes "123456".
     */
    fun setOtp(v: String) = _state.update { it.copy(otp = v.filter(Char::isDigit).take(6), error = null) }
    fun setFirstName(v: String) = _state.update { it.copy(firstName = v) }
    fun setLastName(v: String) = _state.update { it.copy(lastName = v) }
    fun setPhone(v: String) = _state.update { it.copy(phone = v) }
    fun setAddress(v: String) = _state.update { it.copy(address = v) }
    fun setCountry(v: String) = _state.update { it.copy(country = v) }

    /**
     * Actions only set or replace toast, so a message stays in state until this runs or another
     * message overwrites it.
     */
    fun consumeToast() = _state.update { it.copy(toast = null) }

    /** Validate the sign-up form, then register. */
    fun signup(onOtp: () -> Unit) {
        // The coroutine reads password and referral from this snapshot, so edits made after the
        // tap do not change what is sent.
        val s = _state.value
        val email = s.email.trim()
        // Checks run in order and the first failure shows a message and returns. The email check
        // needs only an "@", so "a@" passes.
        if (email.isEmpty() || !email.contains("@")) { toast("Please enter a valid email address"); return }
        if (s.password.length < 8) { toast("Password must be at least 8 characters"); return }
        if (s.password.none { it.isUpperCase() }) { toast("Password needs at least 1 uppercase letter"); return }
        if (s.password.none { it.isDigit() }) { toast("Password needs at least 1 number"); return }
        // An empty confirm field skips the match check.
        if (s.confirm.isNotEmpty() && s.password != s.confirm) { toast("Passwords do not match"); return }
        if (!s.agree) { toast("Please agree to Terms of Service"); return }

        val firstName = email.substringBefore("@")

        _state.update { it.copy(loading = true, error = null, toast = "Creating account...") }
        viewModelScope.launch {
            runCatching {
                api.register(
                    RegisterRequest(
                        email = email,
                        password = s.password,
                        firstName = firstName,
                        lastName = "User",
                        referralCode = s.referral.ifBlank { null },
                    ),
                )
            }.onSuccess { r ->
                val token = r.token
                // Success needs the flag plus both a token and a user. Otherwise the server's
                // error text is shown, or a fallback.
                val user = r.user
                if (r.success && token != null && user != null) {
                    store.save(token, user.toDomain())
                    // otpSeconds is reset to 60 before the countdown starts, so its loop sees a
                    // positive value. A null devOtp becomes "" for autoFillOtp.
                    _state.update { it.copy(loading = false, otpSeconds = 60, toast = null, devOtp = r.devOtp.orEmpty()) }
                    startOtpCountdown()
                    onOtp()
                } else {
                    _state.update { it.copy(loading = false, toast = r.error ?: "Registration failed") }
                }
            }.onFailure { e ->
                _state.update { it.copy(loading = false, toast = e.message ?: "Registration failed") }
            }
        }
    }

    /**
     * Sign in. When the account has no current line or group, the session is kept
     * pending and the line/group picker is shown instead.
     */
    fun login(onLoggedIn: () -> Unit) {
        val s = _state.value
        val email = s.loginEmail.trim()
        if (email.isEmpty()) { toast(Strings.t("login_need_account")); return }
        if (s.loginPassword.isEmpty()) { toast(Strings.t("login_need_password")); return }
        _state.update { it.copy(loading = true, error = null, toast = null) }
        viewModelScope.launch {
            // Device label built from manufacturer and model.
            val deviceName = listOf(Build.MANUFACTURER, Build.MODEL)
                .filter { it.isNotBlank() }
                .distinct()
                .joinToString(" ")
            runCatching {
                api.login(LoginRequest(
                    account = email.lowercase(),
                    password = s.loginPassword,
                    deviceName = deviceName,
                    platform = "android",
                ))
            }.onSuccess { r ->
                val tok = r.token
                val u = r.user
                // An incomplete reply is mapped to a message through its code.
                if (!(r.success && tok != null && u != null)) {
                    _state.update { it.copy(loading = false, toast = loginError(r.code)) }
                    return@onSuccess
                }
                val lines = r.lines
                // A missing group list counts as empty.
                val groupList = r.groups.orEmpty().map { it.toGroup() }
                // The picker path runs only when the server names neither a current line nor a
                // current group and does send a line list. A null list saves the session directly.
                if (r.currentLine == null && r.currentGroup == null && lines != null) {
                    // There is nothing to pick, so the new token is logged out on the server and
                    // nothing is stored.
                    if (lines.isEmpty() && groupList.isEmpty()) {
                        launchLogout(tok)
                        _state.update { it.copy(loading = false, toast = Strings.t("line_none")) }
                        return@onSuccess
                    }
                    // With no groups, at least one line must be ACTIVE. If any group exists, this
                    // check is skipped.
                    if (groupList.isEmpty() && !lines.any { it.toLine().state == LineState.ACTIVE }) {
                        launchLogout(tok)
                        _state.update { it.copy(loading = false, toast = Strings.t("line_none_usable")) }
                        return@onSuccess
                    }
                    // The session stays in memory only, and store.save waits for a successful
                    // pick.
                    pending = tok to u.toDomain()
                    _state.update {
                        // The picker lists every line, not only the active ones.
                        it.copy(loading = false, pickLines = lines.map { l -> l.toLine() }, pickGroups = groupList)
                    }
                } else {
                    store.save(tok, u.toDomain())
                    signedIn(onLoggedIn)
                }
            }.onFailure {
                // Any thrown error gets the same unavailable message, whatever its cause.
                _state.update { it.copy(loading = false, toast = Strings.t("login_err_unavailable")) }
            }
        }
    }

    /** Map a login error code to a localized message. */
    private fun loginError(code: String?): String = Strings.t(
        when (code) {
            "wrong_password", "denied" -> "login_err_denied"
            "too_many_attempts" -> "login_err_too_many"
            "suspended" -> "login_err_suspended"
            "expired" -> "login_err_expired"
            "disabled" -> "login_err_disabled"
            else -> "login_err_unavailable"
        },
    )

    /**
     * Without a pending session this returns quietly. The picking flag ignores further taps while
     * a select call is running.
     */
    fun pickLine(line: Line, onLoggedIn: () -> Unit) {
        val p = pending ?: return
        if (_state.value.picking) return
        _state.update { it.copy(picking = true) }
        viewModelScope.launch {
            // The pending token authorises the call because the store holds no session yet. Only
            // on success is the session saved, pending cleared and the picker emptied.
            lineRepo.select(line.oid, p.first).onSuccess {
                store.save(p.first, p.second)
                pending = null
                _state.update { it.copy(picking = false, pickLines = emptyList(), pickGroups = emptyList()) }
                signedIn(onLoggedIn)
            }.onFailure { e -> _state.update { it.copy(picking = false, toast = e.message ?: "Failed") } }
        }
    }

    /**
     * Works the same as pickLine, selecting by gid through selectGroup. On failure, pending is
     * kept so the user can pick again.
     */
    fun pickGroup(group: LineGroup, onLoggedIn: () -> Unit) {
        val p = pending ?: return
        if (_state.value.picking) return
        _state.update { it.copy(picking = true) }
        viewModelScope.launch {
            lineRepo.selectGroup(group.gid, p.first).onSuccess {
                store.save(p.first, p.second)
                pending = null
                _state.update { it.copy(picking = false, pickLines = emptyList(), pickGroups = emptyList()) }
                signedIn(onLoggedIn)
            }.onFailure { e -> _state.update { it.copy(picking = false, toast = e.message ?: "Failed") } }
        }
    }

    /** Cancel the picker and log the pending session out on the server. */
    fun cancelPick() {
        // The server logout runs without waiting, and local picker state is cleared whether or not
        // it succeeds.
        pending?.let { launchLogout(it.first) }
        pending = null
        _state.update { it.copy(pickLines = emptyList(), pickGroups = emptyList(), picking = false) }
    }

    private fun launchLogout(token: String) {
        // The result and any error are ignored. The call belongs to viewModelScope, so it stops if
        // the ViewModel is cleared.
        viewModelScope.launch { runCatching { api.appLogout(token) } }
    }

    /**
     * Runs after store.save on each login path and calls the callback synchronously.
     */
    private fun signedIn(onLoggedIn: () -> Unit) {
        _state.update { it.copy(loading = false, toast = null, loggedIn = true) }
        onLoggedIn()
    }

    /**
     * resetSentEmail is recorded before the request, so resendResetEmail reuses it. It stays set
     * even if the request fails.
     */
    fun submitForgotPassword(onSent: () -> Unit) {
        val email = _state.value.forgotEmail.trim()
        if (email.isEmpty() || !email.contains("@")) { toast("Please enter a valid email address"); return }
        _state.update { it.copy(resetSentEmail = email, loading = true) }
        viewModelScope.launch {
            account.forgotPassword(email)
                .onSuccess { _state.update { it.copy(loading = false) }; onSent() }
                .onFailure { e -> _state.update { it.copy(loading = false, toast = e.message ?: "Failed") } }
        }
    }

    /**
     * There is no validation or loading flag here. It resends to whatever resetSentEmail holds.
     */
    fun resendResetEmail() {
        viewModelScope.launch {
            account.forgotPassword(_state.value.resetSentEmail)
                .onSuccess { toast("Reset link sent again") }
                .onFailure { e -> toast(e.message ?: "Failed") }
        }
    }

    /**
     * setOtp caps the code at six digits, so this check lets through exactly six.
     */
    fun verifyOtp(onVerified: () -> Unit) {
        if (_state.value.otp.length < 6) { toast("Enter the 6-digit code"); return }
        _state.update { it.copy(loading = true, toast = "Verifying...") }
        viewModelScope.launch {
            // The code is read when the coroutine runs, not captured at the tap.
            account.verifyOtp(_state.value.otp)
                .onSuccess { _state.update { it.copy(loading = false, toast = "Email verified!") }; onVerified() }
                .onFailure { e -> _state.update { it.copy(loading = false, toast = e.message ?: "Invalid code") } }
        }
    }

    /** Fill the OTP field from devOtp; no-op when it is blank. */
    fun autoFillOtp() {
        val code = _state.value.devOtp
        // take(6) matches the limit that setOtp applies to typed codes.
        if (code.isNotBlank()) _state.update { it.copy(otp = code.take(6)) }
    }

    fun resendOtp() {
        // Resending is blocked while the countdown runs, e.g. "Wait 42s before resending".
        if (_state.value.otpSeconds > 0) { toast("Wait ${_state.value.otpSeconds}s before resending"); return }
        viewModelScope.launch {
            account.resendOtp()
                .onSuccess {
                    // The server makes a new code, so an earlier devOtp no longer fits.
                    _state.update { it.copy(otpSeconds = 60, devOtp = "", toast = "New code sent to ${it.email}") }
                    // The countdown restarts from the 60 set just above.
                    startOtpCountdown()
                }
                .onFailure { e -> toast(e.message ?: "Failed") }
        }
    }

    /**
     * Each pass waits one second and then decrements, so 60 gives roughly a minute. The loop
     * rereads state each time and ends once the value reaches 0, and coerceAtLeast keeps it from
     * going below 0.
     */
    private fun startOtpCountdown() {
        viewModelScope.launch {
            while (_state.value.otpSeconds > 0) {
                delay(1000)
                _state.update { it.copy(otpSeconds = (it.otpSeconds - 1).coerceAtLeast(0)) }
            }
        }
    }

    /**
     * Only blank names are rejected. The trimmed names are sent with the current language code.
     */
    fun saveProfile(onContinue: () -> Unit) {
        val s = _state.value
        if (s.firstName.isBlank()) { toast("Please enter your first name"); return }
        if (s.lastName.isBlank()) { toast("Please enter your last name"); return }
        viewModelScope.launch {
            account.updateProfile(s.firstName.trim(), s.lastName.trim(), Strings.lang.value.code)
                .onSuccess {
                    // Keep the stored user in step, so Home greets the name just entered.
                    val tok = store.token()
                    // The stored user is rewritten only when both a token and a user exist.
                    // displayName joins the names, e.g. "Ana" and "Ruiz" give "Ana Ruiz".
                    val u = store.currentUser()
                    if (tok != null && u != null) {
                        store.save(tok, u.copy(firstName = s.firstName.trim(), lastName = s.lastName.trim(), displayName = "${s.firstName.trim()} ${s.lastName.trim()}"))
                    }
                    // This marks the flow as signed in, which is how the sign-up path reaches
                    // loggedIn.
                    _state.update { it.copy(loggedIn = true) }
                    onContinue()
                }
                .onFailure { e -> toast(e.message ?: "Failed") }
        }
    }

    /**
     * Sets only the message and leaves loading as it was.
     */
    private fun toast(msg: String) = _state.update { it.copy(toast = msg) }
}
