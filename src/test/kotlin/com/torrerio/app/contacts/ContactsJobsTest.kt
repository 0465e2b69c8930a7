/*
 * Drives the contacts screens of MainActivity end to end against the stub server. Each test
 * registers a fresh account, seeds its contacts over the REST API before signing in, and opens the
 * Contacts tab. It then checks both what the screen shows and what the server stored. The stub
 * server starts once for the class, and the Koin context is stopped after each test so no
 * dependency graph carries over. Navigation and waiting steps come from LiteUi and its AuthUi.
 */
package com.torrerio.app.contacts

import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTextReplacement
import com.torrerio.app.MainActivity
import com.torrerio.app.messages.LiteUi
import com.torrerio.testing.Stubs
import kotlinx.serialization.json.JsonObject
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
import org.robolectric.RobolectricTestRunner

/** Contacts jobs from MainActivity against the REST stand-in. */
@RunWith(RobolectricTestRunner::class)
class ContactsJobsTest {
    companion object {
        /**
         * Starts the stub server once for all tests here. Each test registers its own account, so
         * their data does not meet.
         */
        @BeforeClass @JvmStatic fun stubs() { Stubs.start() }
    }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val lite = LiteUi(rule)
    private val ui = lite.auth
    /**
     * Set by openContacts. saved() and blockNumber read its token, so they work only after
     * openContacts has run.
     */
    private lateinit var acc: Stubs.Account

    @After fun tearDown() = stopKoin()

    /** Signs in with the given saved contacts (first name, last name, phone) and opens Contacts. */
    private fun openContacts(vararg people: Triple<String, String, String>) {
        // Contacts are posted with the new account's token before sign-in, so they are already on
        // the server when the tab first loads.
        acc = lite.signInTo("nav_contacts") { a ->
            people.forEach { (f, l, p) -> Stubs.post("/api/contacts", """{"firstName":"$f","lastName":"$l","phone":"$p"}""", a.token) }
        }
    }

    /**
     * Reads the contacts straight from the server, so assertions check what was stored rather than
     * what the screen shows.
     */
    private fun saved(): List<JsonObject> = Stubs.get("/api/contacts", acc.token)["contacts"]!!.jsonArray.map { it.jsonObject }
    private fun JsonObject.str(k: String) = this[k]!!.jsonPrimitive.content

    /** Opens the detail of the only saved contact [name]. */
    private fun openDetail(name: String) {
        lite.tap(name)
        // Waits for the block-caller text, which the detail screen shows, as the sign that the
        // detail has opened.
        ui.waitFor(ui.t("cd_block_caller"))
    }

    @Test fun listAndSearch() {
        openContacts(Triple("Ana", "Lima", "+12025550111"), Triple("Bruno", "Reis", "+12025550122"))
        ui.waitFor("Ana Lima")
        ui.waitFor("Bruno Reis")
        // Only one text field is on the list screen. Typing "bru" must hide Ana Lima and keep
        // Bruno Reis.
        rule.onNode(hasSetTextAction()).performTextInput("bru")
        ui.gone("Ana Lima")
        rule.onNodeWithText("Bruno Reis").assertExists()
    }

    @Test fun addContactAndRefuseEmptyName() {
        openContacts()
        rule.onNodeWithContentDescription(ui.t("lite_add_contact")).performClick()
        ui.waitFor(ui.t("ac_title"))
        // The search field vanishing means the list screen is gone, so the two text fields found
        // next belong to the add form: the name first, then the phone.
        ui.gone(ui.t("lite_search_contacts"))
        val (name, phone) = rule.onAllNodes(hasSetTextAction()).let { it[0] to it[1] }
        phone.performTextInput("2025550133")
        // With a phone but no name, Done must stay disabled.
        rule.onNodeWithText(ui.t("done")).assertIsNotEnabled()
        name.performTextInput("Carla Dias")
        lite.tap(ui.t("done"))
        lite.waitToast(ui.t("toast_contact_saved"))
        ui.waitFor("Carla Dias")
        // Exactly one contact is stored, and the typed full name "Carla Dias" is split so its
        // first name is Carla.
        assertEquals(listOf("Carla"), saved().map { it.str("firstName") })
    }

    @Test fun detailAndFavourite() {
        openContacts(Triple("Dora", "Melo", "+12025550144"))
        openDetail("Dora Melo")
        // The stored +12025550144 must be shown formatted as (202) 555-0144.
        rule.onNodeWithText("(202) 555-0144").assertExists()
        rule.onNodeWithContentDescription(ui.t("cd_favorite")).performClick()
        // Polls the server until the favourite lands. A JSON true reads back through content as
        // the string "true".
        rule.waitUntil(10_000) { saved().single().str("isFavorite") == "true" }
    }

    @Test fun edit() {
        openContacts(Triple("Eva", "Nunes", "+12025550155"))
        openDetail("Eva Nunes")
        lite.tap(ui.t("edit"))
        ui.waitFor(ui.t("ec_title"))
        // Finds the name field by its current text and replaces the whole name. The check below
        // expects the new text to be split into Eva and Prado.
        rule.onNode(hasSetTextAction() and hasText("Eva Nunes")).performTextReplacement("Eva Prado")
        lite.tap(ui.t("done"))
        lite.waitToast(ui.t("toast_contact_updated"))
        ui.waitFor("Eva Prado")
        assertEquals("Prado", saved().single().str("lastName"))
    }

    @Test fun delete() {
        openContacts(Triple("Fabio", "Costa", "+12025550166"))
        openDetail("Fabio Costa")
        lite.tap(ui.t("edit"))
        lite.tap(ui.t("ec_delete_contact"))
        // Two nodes read "delete" once the dialog opens. lite.tap takes the last one, the dialog's
        // confirm button.
        lite.tap(ui.t("delete"))
        lite.waitToast(ui.t("toast_contact_deleted"))
        ui.waitFor(ui.t("lite_empty_contacts"))
        assertTrue(saved().isEmpty())
    }

    @Test fun blockNumber() {
        openContacts(Triple("Gil", "Souza", "+12025550177"))
        openDetail("Gil Souza")
        lite.tap(ui.t("cd_block_caller"))
        lite.tap(ui.t("cd_block_confirm"))
        // The toast is the contact's full name followed by the translated suffix.
        lite.waitToast("Gil Souza" + ui.t("toast_blocked_suffix"))
        val blocked = Stubs.get("/api/numbers/blocked", acc.token)["blocked"]!!.jsonArray
        // The server must hold exactly one blocked number: the contact's phone in the same +1 form
        // it was saved with.
        assertEquals("+12025550177", blocked.single().jsonObject.str("number"))
    }

    @Test fun addRefusedByServerShowsItsReason() {
        openContacts()
        rule.onNodeWithContentDescription(ui.t("lite_add_contact")).performClick()
        ui.waitFor(ui.t("ac_title"))
        ui.gone(ui.t("lite_search_contacts"))
        rule.onAllNodes(hasSetTextAction())[0].performTextInput("Hugo")
        // The form accepts a two-digit phone, but the server refuses it. The toast must carry the
        // server's own reason.
        rule.onAllNodes(hasSetTextAction())[1].performTextInput("12")
        lite.tap(ui.t("done"))
        lite.waitToast("Name and number are required")
        // After the refusal the add form stays open and nothing is stored.
        ui.waitFor(ui.t("ac_title"))
        assertTrue(saved().isEmpty())
    }
}
