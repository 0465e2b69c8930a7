/*
 * Robolectric tests for support, rating, sharing and the legal pages, each reached from the
 * Settings tab after signing in a new account. Forms are filled through type, which finds a field
 * by its placeholder text. Results are checked in the Stubs account through account, which returns
 * a field's JSON as text so substrings can be searched.
 */
package com.torrerio.app.support

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import com.torrerio.app.MainActivity
import com.torrerio.app.settings.JobUi
import com.torrerio.testing.Stubs
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.BeforeClass
import org.junit.Rule
import org.koin.core.context.stopKoin
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Support, rating, sharing and the legal pages, reached from the Settings tab. */
@RunWith(RobolectricTestRunner::class)
class SupportJobsTest {
    companion object { @JvmStatic @BeforeClass fun stubs() { Stubs.start() } }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val ui = JobUi(rule)

    @After fun tearDown() = stopKoin()

    private fun type(placeholder: String, text: String) =
        rule.onNode(hasSetTextAction() and hasText(placeholder)).performTextInput(text)

    /**
     * A missing field becomes "null" through toString, so the contains checks then fail instead of
     * throwing.
     */
    private fun account(email: String, field: String) = Stubs.account(email)[field].toString()

    @Test fun supportTicketSentEmptyRefused() {
        val acc = Stubs.register()
        ui.signIn(acc)
        ui.settingsRow("settings_help_center")
        ui.tap(ui.t("help_contact_support"))
        // Sending an empty request must be refused with the message error before any text is
        // typed.
        ui.tap(ui.t("contact_send_request"))
        ui.auth.waitToast(ui.t("contact_err_message"))
        type(ui.t("contact_details_ph"), "My number does not ring")
        ui.tap(ui.t("contact_send_request"))
        ui.auth.waitToast(ui.t("contact_sent_ok"))
        val tickets = account(acc.email, "tickets")
        // The stored ticket JSON is the failure message, and it must hold both the text and the
        // account's email.
        assertTrue(tickets, tickets.contains("My number does not ring") && tickets.contains(acc.email))
    }

    @Test fun liveChatSendsMessage() {
        val acc = Stubs.register()
        ui.signIn(acc)
        ui.settingsRow("settings_help_center")
        ui.tap(ui.t("help_leave_message"))
        type(ui.t("livechat_input_ph"), "Can I port my number?")
        rule.onNodeWithContentDescription(ui.t("livechat_send")).performClick()
        // The reply's {email} is filled with the signed-in account's address.
        ui.waitFor(ui.t("livechat_got_it").replace("{email}", acc.email))
        assertTrue(account(acc.email, "tickets").contains("Can I port my number?"))
    }

    @Test fun rateWithStarsAndComment() {
        val acc = Stubs.register()
        ui.signIn(acc)
        ui.settingsRow("settings_about_torrerio")
        ui.tap(ui.t("about_rate"))
        ui.waitFor(ui.t("rate_title"))
        // Index 2 is the third star, so the stored rating must contain 3.
        rule.onAllNodesWithText("⭐")[2].performClick()
        type(ui.t("rate_feedback_ph"), "Calls drop on wifi")
        ui.tap(ui.t("rate_send_feedback"))
        ui.auth.waitToast(ui.t("rate_thanks_feedback"))
        val ratings = account(acc.email, "ratings")
        assertTrue(ratings, ratings.contains("3") && ratings.contains("Calls drop on wifi"))
    }

    @Test fun shareShowsReferralCode() {
        val acc = Stubs.register()
        ui.signIn(acc)
        // The referral code is read from the server, and the share screen must show it inside its
        // template.
        val code = Stubs.get("/api/mobile/referral", ui.auth.token())["referral"]!!.jsonObject["code"]!!.jsonPrimitive.content
        ui.settingsRow("settings_refer_friends")
        ui.waitFor(ui.t("share_code_tpl").replace("{code}", code))
    }

    @Test fun legalPagesOpenWithText() {
        ui.signIn(Stubs.register())
        val pages = listOf(
            "legal_terms_of_use" to "1.2 Please read these Terms",
            "legal_privacy_policy" to "This Privacy Policy describes how",
            "legal_911_disclaimer" to ui.t("e911_p1"),
            "legal_notices" to "Copyright © JetBrains",
            "settings_about_torrerio" to ui.t("about_desc1"),
        )
        // Each row is opened, its text awaited, and back returns to Settings before the next row.
        for ((row, text) in pages) {
            ui.settingsRow(row)
            ui.waitFor(text)
            ui.back()
        }
        ui.settingsRow("settings_help_center")
        // The first help question expands to show its answer.
        ui.tap(ui.t("help_q1"))
        ui.waitFor(ui.t("help_a1"))
    }
}
