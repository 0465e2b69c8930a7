/*
 * Drives the profile and account screens through MainActivity and checks each job both on screen
 * and in the account record that Stubs exposes. The jobs covered are counts, language and
 * sign-out, profile editing, password change, the two-factor toggle, login sessions, billing and
 * plan upgrade. LineUi supplies the steps. Its openProfile returns the account it signed in with
 * and takes an optional block that receives the new account, used here to seed data or set the
 * plan first.
 */
package com.torrerio.app.account

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performTextReplacement
import com.torrerio.app.MainActivity
import com.torrerio.app.numbers.LineUi
import com.torrerio.shared.i18n.Lang
import com.torrerio.shared.i18n.Strings
import com.torrerio.testing.Stubs
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.koin.core.context.stopKoin
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Locale

/** Jobs on the profile and account screens from MainActivity against the REST stand-in. */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    companion object { @JvmStatic @BeforeClass fun stubs() { Stubs.start() } }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val ui = LineUi(rule)
    private val auth = ui.auth

    /**
     * Puts the string tables back to the system language after each test, because
     * profileCountsLanguageAndSignOut switches them to Chinese. Stopping Koin lets the next
     * activity start with a new graph.
     */
    @After fun tearDown() { Strings.followSystem(Locale.getDefault().toLanguageTag()); stopKoin() }

    private fun t(key: String) = ui.t(key)
    /**
     * Reads one key of the account's server record as text. The !! makes a missing key fail the
     * test.
     */
    private fun state(acc: Stubs.Account, key: String) = Stubs.account(acc.email)[key]!!.jsonPrimitive.content
    /**
     * hasText matches whole text by default, so waiting for "2" is not met by text such as "12".
     */
    private fun waitExact(text: String) = ui.waitUntil { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }

    @Test fun profileCountsLanguageAndSignOut() {
        ui.openProfile { a ->
            repeat(2) { Stubs.seedCall(a.email, "inbound", "+14155550111", a.numbers[0]) }
            Stubs.inboundSms("+14155550111", a.numbers[0], "hello")
        }
        waitExact("2")
        waitExact("1")
        ui.tap(t("language"))
        ui.tap("Chinese Simplified")
        // After the switch the keys are looked up through Strings.t, which now answers in Chinese.
        assertEquals(Lang.ZH, Strings.lang.value)
        auth.waitFor(Strings.t("security"))
        // Keeps the token from before sign-out so the server can be asked afterwards whether it
        // still accepts it.
        val token = auth.token()
        ui.tap(Strings.t("sign_out"))
        auth.waitFor(Strings.t("login_title"))
        assertNull(auth.token())
        // Sign-out must also end the session on the server: /api/auth/me called with the old token
        // must come back with success false.
        ui.waitUntil { Stubs.get("/api/auth/me", token)["success"]!!.jsonPrimitive.content == "false" }
    }

    @Test fun editProfileSaved() {
        val acc = ui.openProfile()
        ui.tap(t("edit_profile"))
        // The first-name field is found by its current value, Test, and replaced with Ana.
        rule.onNode(hasSetTextAction() and hasText("Test")).performTextReplacement("Ana")
        ui.tap(t("account_save_changes"))
        ui.waitToast(t("account_profile_updated"))
        val me = Stubs.get("/api/auth/me", acc.token)["user"]!!.jsonObject
        assertEquals("Ana", me["firstName"]!!.jsonPrimitive.content)
    }

    @Test fun changePasswordRefusesWrongCurrent() {
        val acc = ui.openProfile()
        ui.tap(t("change_password"))
        ui.type(t("account_current_password_ph"), "not-the-one")
        ui.type(t("account_new_password_ph"), "NewPassw0rd")
        ui.type(t("account_confirm_new_password_ph"), "NewPassw0rd")
        ui.tap(t("account_update_password"))
        // The refusal toast is matched by its literal English text, not by a string key.
        ui.waitToast("Current password is incorrect")
        // The retry replaces only the first text field's value, the current password, and keeps
        // both new-password fields filled.
        rule.onAllNodes(hasSetTextAction()).onFirst().performTextReplacement(acc.password)
        ui.tap(t("account_update_password"))
        ui.waitToast(t("account_pw_changed"))
        // Logging in with the new password directly against the server shows that the change was
        // stored.
        val login = Stubs.post("/api/auth/login", """{"account":"${acc.email}","password":"NewPassw0rd"}""")
        assertEquals("true", login["success"]!!.jsonPrimitive.content)
    }

    @Test fun twoFactorOnAndOff() {
        val acc = ui.openProfile()
        ui.tap(t("account_2fa_title"))
        ui.tap(t("account_2fa_enable_btn"))
        ui.waitToast(t("account_2fa_enabled"))
        assertEquals("true", state(acc, "twoFactor"))
        ui.tap(t("account_2fa_disable_btn"))
        // Disabling asks for confirmation in a dialog. The server flag goes back to false only
        // after that confirmation.
        ui.tapInDialog(t("account_2fa_disable_confirm"))
        ui.waitToast(t("account_2fa_disabled"))
        assertEquals("false", state(acc, "twoFactor"))
    }

    @Test fun loginActivityListsSessions() {
        ui.openProfile()
        ui.tap(t("account_login_activity"))
        auth.waitFor(t("account_this_device"))
        // The registration's own session is listed next to this device's.
        val sessions = Stubs.get("/api/auth/sessions", auth.token())["sessions"]!!.jsonArray
        assertEquals(2, sessions.size)
        // Each session's device_info text must appear on the login activity screen.
        sessions.forEach { auth.waitFor(it.jsonObject["device_info"]!!.jsonPrimitive.content) }
    }

    @Test fun billingShowsPlanAndInvoices() {
        // The plan is set to plus on the server before the profile opens. The 16.99 payment intent
        // made next must then show on the billing screen with its description and as $16.99.
        val acc = ui.openProfile { Stubs.setAccount(it.email, "\"plan\":\"plus\"") }
        Stubs.post("/api/payments/create-intent", """{"amount":16.99,"description":"Plus plan"}""", acc.token)
        ui.tap(t("billing"))
        // account_plan_name has a {plan} slot; the test fills it with Plus, the displayed form of
        // the stored plan plus.
        auth.waitFor(t("account_plan_name").replace("{plan}", "Plus"))
        auth.waitFor("Plus plan")
        auth.waitFor("$16.99")
    }

    @Test fun upgradePlan() {
        val acc = ui.openProfile { Stubs.setAccount(it.email, "\"plan\":\"essential\"") }
        ui.tap(t("profile_my_plan"))
        // The button is found by its full text, with plan_plus put into the {plan} slot of
        // account_choose_plan_cta.
        val cta = t("account_choose_plan_cta").replace("{plan}", t("plan_plus"))
        ui.tap(cta)
        ui.waitToast(t("account_plan_selected").replace("{plan}", "Plus"))
        // The server record must now hold plus in place of essential.
        assertEquals("plus", state(acc, "plan"))
    }
}
