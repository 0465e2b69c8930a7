/*
 * Robolectric tests that drive MainActivity through Compose semantics to cover a signed-in user's
 * numbers: listing, adding, porting in and out, voice settings, call forwarding, blocked numbers
 * and international credit. Each test opens its screen through LineUi, acts on nodes found by
 * translated text, then checks both what is shown and what the Stubs server stored. Strings come
 * from t by key, so assertions follow the active language rather than fixed English. Stubs.start
 * runs once before any activity is launched, and stopKoin after each test clears Koin's global
 * context so the next activity can start it again.
 */
package com.torrerio.app.numbers

import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextReplacement
import com.torrerio.app.MainActivity
import com.torrerio.testing.Stubs
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.koin.core.context.stopKoin
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Numbers and line features from MainActivity against the REST stand-in. */
@RunWith(RobolectricTestRunner::class)
class NumbersJobsTest {
    companion object { @JvmStatic @BeforeClass fun stubs() { Stubs.start() } }

    /**
     * Declared before ui because field initialisers run in order, and LineUi needs this rule when
     * it is built.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val ui = LineUi(rule)
    /**
     * auth comes from ui, so the waits and the token here use the same session as the screen
     * helpers.
     */
    private val auth = ui.auth

    @After fun tearDown() = stopKoin()

    private fun t(key: String) = ui.t(key)
    /**
     * Reads the server's JSON for path with the signed-in token, so it sees the account the app is
     * using.
     */
    private fun server(path: String) = Stubs.get(path, auth.token())
    /**
     * Reads the Stubs account record by email, with no token, so it also works before or after
     * sign-out.
     */
    private fun account(acc: Stubs.Account) = Stubs.account(acc.email)

    @Test fun myNumbersListed() {
        // Opens the numbers screen with two numbers; every display_number that ui.numbers()
        // reports must then appear.
        ui.openNumbers(numbers = 2)
        auth.waitFor(t("your_us_number"))
        ui.numbers().forEach { auth.waitFor(it.str("display_number")) }
    }

    @Test fun oneTapRandomNumber() {
        ui.openNumbers()
        // The one-tap add gives a second number, so the test waits until two are listed and then
        // for the newest one's display form.
        ui.tap(t("add_another_number"))
        ui.waitUntil { ui.numbers().size == 2 }
        auth.waitFor(ui.numbers().last().str("display_number"))
    }

    @Test fun portInRefusesMissingFieldThenSubmits() {
        val acc = ui.openNumbers()
        ui.tap(t("port_in"))
        // The phone field is found by its mask placeholder; only this field is filled before the
        // first submit.
        ui.type("+1 (___) ___-____", "4155550199")
        ui.tap(t("portin_btn_submit"))
        ui.waitToast(t("portin_err_carrier"))
        // The missing carrier must stop the submit before anything is stored: the account's
        // portIns list stays at 0.
        assertEquals(0, account(acc)["portIns"]!!.jsonArray.size)
        ui.type(t("portin_field_carrier_ph"), "Acme Mobile")
        ui.type(t("portin_field_account_ph"), "998877")
        ui.type(t("portin_field_pin_ph"), "4321")
        ui.tap(t("portin_btn_submit"))
        ui.waitToast(t("portin_toast_submitted"))
        // single() fails on zero or two entries, so a duplicate submit would also fail here.
        assertEquals("Acme Mobile", account(acc)["portIns"]!!.jsonArray.single().jsonObject["carrier"]!!.jsonPrimitive.content)
    }

    @Test fun portOutInfoOfANumber() {
        ui.openNumbers()
        val display = ui.numbers().single().str("display_number")
        // Tapping the number opens its actions, where port-out is offered.
        ui.tap(display)
        ui.tap(t("quick_port_out"))
        auth.waitFor(t("portout_fee_label"))
        auth.waitFor("$3")
        auth.waitFor(t("portout_cool_eligible"))
        // The subtitle template's {n} is filled with the same display number that was tapped.
        auth.waitFor(t("portout_subtitle").replace("{n}", display))
    }

    @Test fun voiceSettingsLoadAndSave() {
        ui.signInToSettings()
        ui.tap(t("voice_title"))
        auth.waitFor(t("voice_call_mode"))
        ui.tap(t("voice_mode_business"))
        ui.waitToast(t("voice_toast_mode_business"))
        // The ring-time option is tapped by its literal label "20".
        ui.tap("20")
        ui.waitToast(t("voice_toast_ring").replace("{n}", "20"))
        val lease = ui.numbers().single().str("lease_id")
        val s = server("/api/mobile/numbers/$lease/voice-settings")
        assertEquals("business", s["callMode"]!!.jsonPrimitive.content)
        // The value is read from the primitive's text, so this passes whether the server stores 20
        // as a JSON number or a string.
        assertEquals(20, s["ringSeconds"]!!.jsonPrimitive.content.toInt())
    }

    @Test fun callForwardingOnWithNumberThenOff() {
        ui.openNumbers()
        val lease = ui.numbers().single().str("lease_id")
        ui.tap(ui.numbers().single().str("display_number"))
        ui.tap(t("call_forwarding"))
        auth.waitFor(t("fwd_save"))
        // Only after settling can the switch be toggled; otherwise the loaded settings would
        // overwrite the change.
        ui.settle() // the screen replaces edits made before its load lands
        toggle()
        // onNode requires exactly one match, so this assumes the forwarding number is the screen's
        // only text field.
        rule.onNode(hasSetTextAction()).performTextReplacement("+14155550123")
        ui.tap(t("fwd_save"))
        ui.waitToast(t("fwd_toast_saved"))
        var f = server("/api/voice/call-forwarding?leaseId=$lease")
        // The content of a JSON boolean is its text, hence the comparison with the string "true".
        assertEquals("true", f["enabled"]!!.jsonPrimitive.content)
        // endsWith accepts any country prefix or formatting in front of the ten digits 4155550123.
        assertEquals(true, f["forwardTo"]!!.jsonPrimitive.content.endsWith("4155550123"))
        // A second toggle turns forwarding off; the saved number is left in the field and only
        // enabled must turn "false".
        toggle()
        ui.tap(t("fwd_save"))
        ui.waitToast(t("fwd_toast_off"))
        f = server("/api/voice/call-forwarding?leaseId=$lease")
        assertEquals("false", f["enabled"]!!.jsonPrimitive.content)
    }

    /** The forwarding switch: the only clickable node without text, description or text input. */
    private fun toggle() = rule.onNode(SemanticsMatcher("bare clickable") {
        // Matches a node that can be clicked but has no SetText, no Text and no
        // ContentDescription; onNode fails if a second such node ever appears.
        SemanticsActions.OnClick in it.config && SemanticsActions.SetText !in it.config &&
            it.config.getOrNull(SemanticsProperties.Text) == null && it.config.getOrNull(SemanticsProperties.ContentDescription) == null
    }).performClick()

    /**
     * Blocks two numbers through the add dialog, unblocks the first through its confirm dialog,
     * then expects one entry on the server and one row on screen.
     */
    @Test fun blockTwoListThemUnblockOne() {
        ui.signInToSettings()
        ui.tap(t("settings_blocked_numbers"))
        listOf("+14155550101", "+14155550102").forEach { n ->
            ui.tap(t("blocked_add"))
            ui.type(t("enter_number"), n)
            ui.tapInDialog(t("blocked_block_btn"))
            ui.waitToast(t("blocked_toast_blocked").replace("{n}", n))
        }
        // List rows show the number followed by " ·", which tells them apart from the toast and
        // the text typed into the dialog.
        auth.waitFor("+14155550101 ·")
        auth.waitFor("+14155550102 ·")
        // The confirm dialog's button has the same text as the row buttons, so the first row's
        // button is clicked directly and the dialog's through tapInDialog.
        rule.onAllNodesWithText(t("blocked_unblock_btn")).onFirst().performClick()
        ui.tapInDialog(t("blocked_unblock_btn"))
        ui.waitToast(t("blocked_toast_unblocked"))
        assertEquals(1, server("/api/numbers/blocked")["blocked"]!!.jsonArray.size)
        // The row count is polled because the list can refresh after the toast; one node
        // containing " · " means one row is left.
        ui.waitUntil { rule.onAllNodes(hasText(" · ", substring = true)).fetchSemanticsNodes().size == 1 }
    }

    @Test fun internationalCreditShown() {
        // The account is given balanceMinor 1250 before sign-in; 1250 minor units must show as
        // "$12.50".
        ui.signInToSettings { Stubs.setAccount(it.email, "\"balanceMinor\":1250") }
        ui.tap(t("settings_intl_calling"))
        auth.waitFor(t("intl_calling_credit"))
        auth.waitFor("$12.50")
    }
}
