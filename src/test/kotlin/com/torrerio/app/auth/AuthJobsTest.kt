/*
 * Tests sign-in, sign-up, the email code, profile completion, password reset and a revoked session
 * from MainActivity, using the AuthUi steps. Each result is checked against the app's TokenStore
 * and the server records that Stubs exposes. A token in the store marks a finished sign-in; a null
 * token after a step shows the session is still pending or has ended. After each test, pending
 * session events are consumed and Koin is stopped so the next activity starts clean.
 */
package com.torrerio.app.auth

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performTextReplacement
import com.torrerio.app.MainActivity
import com.torrerio.shared.session.SessionEvents
import com.torrerio.testing.Stubs
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.BeforeClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Sign-in, sign-up and session jobs from MainActivity against the REST stand-in, plus their error paths. */
@RunWith(RobolectricTestRunner::class)
class AuthJobsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val ui = AuthUi(rule)

    companion object {
        /** The app reads the stand-in's address at start, so it must listen before the first activity. */
        @BeforeClass @JvmStatic fun stubs() { Stubs.start() }
    }

    @After fun tearDown() { SessionEvents.consume(); stopKoin() }

    @Test fun signInWithOneNumber() {
        val acc = Stubs.register()
        ui.signIn(acc.email, acc.password)
        // Leaving the sign-in screen and having a stored token together show that an account with
        // one number signs straight in.
        ui.gone(ui.t("login_title"))
        assertNotNull(ui.token())
    }

    @Test fun signInWithSeveralNumbersPicksOne() {
        // With two numbers, the line picker comes between sign-in and the session.
        val acc = Stubs.register(numbers = 2)
        ui.signIn(acc.email, acc.password)
        ui.waitFor(ui.t("line_pick_title"))
        assertNull(ui.token()) // the session stays pending until a number is picked
        ui.tap(ui.t("line_use"))
        ui.gone(ui.t("login_title"))
        val lines = Stubs.get("/api/app/lines", ui.token())["lines"].toString()
        // Picking a line must mark one line current on the server. The raw JSON text of the lines
        // is searched for "current":true.
        assertEquals(true, lines.contains("\"current\":true"))
    }

    @Test fun signInRefusesWrongPasswordAndEmptyAccount() {
        val acc = Stubs.register()
        ui.waitFor(ui.t("login_title"))
        ui.tap(ui.t("sign_in_cta"))
        // Tapping sign-in with the fields empty must give the login_need_account toast.
        ui.waitToast(ui.t("login_need_account"))
        ui.signIn(acc.email, "wrong-one")
        // A wrong password gives the login_err_denied toast and leaves no token.
        ui.waitToast(ui.t("login_err_denied"))
        assertNull(ui.token())
    }

    @Test fun signUpOpensEmailCode() {
        val email = Stubs.uniqueEmail("a2")
        ui.signUp(email)
        ui.waitFor(ui.t("otp_title"))
        // The server record already holds the email before any code is entered, so sign-up created
        // the account.
        assertEquals(email, Stubs.account(email)["email"]!!.jsonPrimitive.content)
    }

    @Test fun signUpRefusesWeakPassword() {
        val email = Stubs.uniqueEmail("weak")
        ui.signUp(email, password = "short1A")
        ui.waitToast("Password must be at least 8 characters")
        // The account lookup answers not_found, which shows no account was created for the refused
        // sign-up.
        assertEquals("not_found", Stubs.get("/stub/account?email=$email")["code"]!!.jsonPrimitive.content)
    }

    @Test fun emailCodeWrongRefusedRightVerified() {
        val email = Stubs.uniqueEmail("a3")
        ui.signUp(email)
        ui.waitFor(ui.t("otp_title"))
        val code = Stubs.emailCode(email)
        // Enters a code that is sure to differ from the real one: 111111 when the real code is
        // 000000, otherwise 000000.
        rule.onNode(hasSetTextAction()).performTextReplacement(if (code == "000000") "111111" else "000000")
        ui.tap(ui.t("otp_verify_cta"))
        ui.waitToast("Invalid code")
        // The wrong code must leave emailVerified false on the server.
        assertEquals("false", Stubs.account(email)["emailVerified"]!!.jsonPrimitive.content)
        rule.onNode(hasSetTextAction()).performTextReplacement(code)
        ui.tap(ui.t("otp_verify_cta"))
        ui.waitFor(ui.t("complete_profile_title"))
        assertEquals("true", Stubs.account(email)["emailVerified"]!!.jsonPrimitive.content)
    }

    @Test fun completeProfileSavesNames() {
        val email = Stubs.uniqueEmail("a4")
        ui.signUpToChoose(email, "Ana", "Lima")
        // After the profile step, the server's user record must hold the typed first name and a
        // verified email.
        val me = Stubs.get("/api/auth/me", ui.token())["user"]!!.jsonObject
        assertEquals("Ana", me["firstName"]!!.jsonPrimitive.content)
        assertEquals("true", me["emailVerified"]!!.jsonPrimitive.content)
    }

    @Test fun forgotResetFormThenResetSentAndSentAgain() {
        val acc = Stubs.register()
        ui.tap(ui.t("forgot_password"))
        ui.waitFor(ui.t("reset_title"))
        ui.gone(ui.t("forgot_hint_body")) // from sign-in the reset form shows without the hint
        // The latest email code is read before sending, after sending and after resending. The
        // code changing each time shows that each email was really sent.
        val before = Stubs.emailCode(acc.email)
        ui.type(ui.t("you_example_email"), acc.email)
        ui.tap(ui.t("send_reset_link"))
        ui.waitFor(ui.t("check_email_title"))
        ui.waitFor(acc.email)
        val sent = Stubs.emailCode(acc.email)
        assertNotEquals(before, sent)
        ui.tap(ui.t("resend_email"))
        ui.waitToast("Reset link sent again")
        assertNotEquals(sent, Stubs.emailCode(acc.email))
    }

    @Test fun sessionRefusedLandsOnSignInWithReason() {
        val acc = Stubs.register()
        ui.signIn(acc.email, acc.password)
        ui.gone(ui.t("login_title"))
        // Stubs revokes the session with the reason session_replaced. The next screen that asks
        // the server is expected to surface that reason.
        Stubs.revoke(acc.email, "session_replaced")
        ui.tap(ui.t("nav_contacts")) // any screen that asks the server
        ui.waitFor(ui.t("session_replaced"))
        ui.waitFor(ui.t("login_title"))
        assertNull(ui.token())
        // Dismissing the notice must clear SessionEvents.ended. The toast record is reset so this
        // test's toasts do not carry into later ones.
        ui.tap(ui.t("signed_out_ok"))
        ui.gone(ui.t("session_replaced"))
        assertNull(SessionEvents.ended.value)
        ShadowToast.reset()
    }
}
