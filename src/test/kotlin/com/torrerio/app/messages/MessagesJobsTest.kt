/*
 * Drives the Messages tab of MainActivity against the stub server. Tests seed inbound texts for a
 * fresh account before sign-in, accept the texting rules, and then work in the list, the threads
 * and the new-message form. Each change is confirmed by reading the thread back from the server. A
 * text arriving is simulated by recording it on the stub and then handing the messaging service a
 * new_sms data push, as the host would. Toasts are matched through Robolectric's latest-toast
 * record, so an earlier toast can satisfy a later wait unless it is reset.
 */
package com.torrerio.app.messages

import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import com.google.firebase.messaging.RemoteMessage
import com.torrerio.app.MainActivity
import com.torrerio.app.calling.TorreRioMessagingService
import com.torrerio.app.feature.messages.SmsOpen
import com.torrerio.testing.Stubs
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/** Messages jobs from MainActivity against the REST stand-in. */
@RunWith(RobolectricTestRunner::class)
class MessagesJobsTest {
    companion object {
        @BeforeClass @JvmStatic fun stubs() { Stubs.start() }
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val lite = LiteUi(rule)
    private val ui = lite.auth

    @After fun tearDown() = stopKoin()
    /**
     * Two peers with different area codes, so each gets its own conversation in the list.
     */
    private val peerA = "+12025550101"
    private val peerB = "+13035550102"

    /** Signs in a fresh one-number account and opens the Messages tab past the texting rules. */
    private fun openMessages(vararg inbound: Pair<String, String>): Stubs.Account {
        // Each inbound text is addressed to the account's first number and recorded before
        // sign-in, so it is already listed when the tab first loads.
        val acc = lite.signInTo("nav_messages") { a -> inbound.forEach { (from, body) -> Stubs.inboundSms(from, a.numbers[0], body) } }
        // Accepts the texting rules prompt shown when the tab opens, before any list action.
        lite.tap(ui.t("sms_rules_agree"))
        return acc
    }

    private fun thread(acc: Stubs.Account, peer: String) =
        Stubs.get("/api/mobile/messages?limit=50&peer=${peer.drop(1)}", acc.token)

    private fun longPress(text: String) {
        ui.waitFor(text)
        // A long press on a text opens its actions, used below for deleting.
        rule.onNodeWithText(text).performTouchInput { longClick() }
    }

    @Test fun listShowsTwoConversations() {
        openMessages(peerA to "Hi from A", peerB to "Hi from B")
        ui.waitFor("Hi from A")
        ui.waitFor("Hi from B")
        rule.onNodeWithText(peerA).assertExists()
        rule.onNodeWithText(peerB).assertExists()
    }

    @Test fun openThreadMarksItRead() {
        val acc = openMessages(peerA to "Read me")
        lite.tap(peerA)
        ui.waitFor("Read me")
        // Opening the thread must clear its unread count on the server. The test polls because the
        // read state is sent in the background.
        rule.waitUntil(10_000) { thread(acc, peerA)["unread"]!!.jsonPrimitive.content == "0" }
    }

    @Test fun sendInThread() {
        val acc = openMessages(peerA to "Ping")
        lite.tap(peerA)
        ui.waitFor("Ping")
        rule.onNode(hasSetTextAction()).performTextInput("Pong")
        lite.tap(ui.t("lite_send"))
        lite.waitToast(ui.t("toast_message_sent"))
        // The sent text must show in the thread as well as be stored on the server.
        ui.waitFor("Pong")
        assertTrue(thread(acc, peerA).toString().contains("Pong"))
    }

    @Test fun newMessageToTypedNumberThenPickedContact() {
        val acc = openMessages()
        Stubs.post("/api/contacts", """{"firstName":"Rita","lastName":"Cole","phone":"$peerB"}""", acc.token)
        rule.onNodeWithContentDescription(ui.t("lite_new_msg")).performClick()
        ui.waitFor(ui.t("lite_to_hint"))
        // Field 0 is the recipient and field 1 is the message body.
        rule.onAllNodes(hasSetTextAction())[0].performTextInput(peerA)
        rule.onAllNodes(hasSetTextAction())[1].performTextInput("To a typed number")
        lite.tap(ui.t("lite_send"))
        lite.waitToast(ui.t("toast_message_sent"))
        // Matches only the fixed text before the {n} placeholder of conv_via, as the sign that
        // sending opened the new conversation.
        ui.waitFor(ui.t("conv_via").substringBefore("{n}"))
        assertTrue(thread(acc, peerA).toString().contains("To a typed number"))
        // Back on the list, a new message to a contact picked from the sheet.
        rule.activityRule.scenario.onActivity { it.onBackPressedDispatcher.onBackPressed() }
        rule.onNodeWithContentDescription(ui.t("lite_new_msg")).performClick()
        rule.onNodeWithContentDescription(ui.t("sms_pick_contact")).performClick()
        ui.waitFor(ui.t("sms_tab_torrerio"))
        // onLast picks the entry in the picker sheet, since the sheet is drawn after the screen.
        rule.onAllNodesWithText("Rita Cole").onLast().performClick()
        // Once the sheet closes, the recipient comes from the picked contact, so only the body
        // field is typed.
        ui.gone(ui.t("sms_tab_torrerio"))
        rule.onAllNodes(hasSetTextAction())[1].performTextInput("To a picked contact")
        ShadowToast.reset() // the first send's toast must not satisfy the wait for this one
        lite.tap(ui.t("lite_send"))
        lite.waitToast(ui.t("toast_message_sent"))
        assertTrue(thread(acc, peerB).toString().contains("To a picked contact"))
    }

    @Test fun deleteConversationAndOneText() {
        val acc = openMessages(peerA to "Gone soon", peerB to "First", peerB to "Second")
        longPress("Gone soon")
        lite.tap(ui.t("sms_delete_conv"))
        lite.tap(ui.t("delete"))
        lite.waitToast(ui.t("sms_deleted"))
        ui.gone("Gone soon")
        // Deleting the conversation leaves no messages for that peer on the server.
        assertEquals(0, thread(acc, peerA)["messages"]!!.jsonArray.size)
        lite.tap(peerB)
        longPress("First")
        // The first tap picks Delete from the text's actions and the second confirms it in the
        // dialog.
        lite.tap(ui.t("delete"))
        lite.tap(ui.t("delete"))
        ui.gone("First")
        val left = thread(acc, peerB)["messages"]!!.jsonArray.map { it.jsonObject["body"]!!.jsonPrimitive.content }
        // Only the long-pressed text is removed from the server; the other one stays.
        assertEquals(listOf("Second"), left)
    }

    private fun push(peer: String, line: String) =
        Robolectric.buildService(TorreRioMessagingService::class.java).create().get().onMessageReceived(
            RemoteMessage.Builder("test").addData("type", "new_sms").addData("peer", peer).addData("line", line).build(),
        )

    @Test fun arrivingSmsRaisesUnreadBadge() {
        // A cold start signed in on the keypad: Messages has not been opened, so nothing has asked yet
        // whether texting is open. The badge is read on the Messages tab (the keypad has a "1" key).
        SmsOpen.reset()
        val acc = Stubs.register()
        ui.signIn(acc.email, acc.password)
        ui.gone(ui.t("login_title"))
        // The badge node must carry both the tab label and the text "1". Matching both keeps the
        // keypad's 1 key from counting.
        val badge = hasText(ui.t("nav_messages")) and hasText("1")
        ui.waitFor(ui.t("nav_messages"))
        // There is no badge before any text arrives.
        assertTrue(rule.onAllNodes(badge).fetchSemanticsNodes().isEmpty())
        // The text is stored on the server before the push, so it is there when the app reads
        // after the push.
        Stubs.inboundSms(peerA, acc.numbers[0], "New one")
        push(peerA, acc.numbers[0])
        rule.waitUntil(10_000) { rule.onAllNodes(badge).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun arrivalInOpenThreadShowsAtOnceAndStaysRead() {
        val acc = openMessages(peerA to "First")
        lite.tap(peerA)
        ui.waitFor("First")
        // Waits until the first text counts as read, so the final check covers only the second
        // text.
        rule.waitUntil(10_000) { thread(acc, peerA)["unread"]!!.jsonPrimitive.content == "0" }
        Stubs.inboundSms(peerA, acc.numbers[0], "Second")
        push(peerA, acc.numbers[0])
        ui.waitFor("Second")
        // A text arriving while its thread is open must appear without reopening and leave the
        // unread count at 0.
        rule.waitUntil(10_000) { thread(acc, peerA)["unread"]!!.jsonPrimitive.content == "0" }
    }

    @Test fun newMessageRefusesMissingAndInvalidRecipient() {
        openMessages()
        rule.onNodeWithContentDescription(ui.t("lite_new_msg")).performClick()
        ui.gone(ui.t("lite_search_msgs"))
        rule.onAllNodes(hasSetTextAction())[1].performTextInput("Hello")
        lite.tap(ui.t("lite_send"))
        // With a body but no recipient, the send is refused with a toast.
        lite.waitToast(ui.t("toast_enter_recipient"))
        // 12345 goes in as the recipient and the body is typed again. This send must fail with a
        // toast.
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("12345")
        rule.onAllNodes(hasSetTextAction())[1].performTextInput("Hello")
        lite.tap(ui.t("lite_send"))
        lite.waitToast(ui.t("toast_send_failed"))
        // After the failed send, the new-message screen is still open.
        rule.onNodeWithText(ui.t("lite_new_msg")).assertExists()
    }
}
