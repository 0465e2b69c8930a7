/*
 * Robolectric tests for buying a number from a fresh sign-up: choosing a path, plan and term,
 * checkout with promo codes, assigning, the receipt and the first trip home, plus a premium
 * catalogue pick and a purchase that fails because the number was taken. pickPremium takes a new
 * account from the plan screen to checkout and returns the E.164 number it chose, which the tests
 * later compare with the account's number. hostPushToken sets up Firebase with a cached token so
 * the sign-in-like work on reaching home can be observed. tearDown deletes every FirebaseApp
 * because initializeApp throws when the default app already exists, and stops Koin.
 */
package com.torrerio.app.purchase

import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextReplacement
import androidx.compose.ui.test.hasSetTextAction
import android.content.pm.ServiceInfo
import android.os.Bundle
import com.google.firebase.FirebaseApp
import com.google.firebase.FirebaseOptions
import com.google.firebase.components.ComponentDiscoveryService
import com.torrerio.app.MainActivity
import com.torrerio.app.calling.CallService
import com.torrerio.app.auth.AuthUi
import com.torrerio.shared.repository.formatUs
import com.torrerio.testing.Stubs
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.BeforeClass
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper
import java.io.File

/** A new account buys a number from MainActivity against the REST stand-in. */
@RunWith(RobolectricTestRunner::class)
class PurchaseJobsTest {
    /**
     * Declared before ui, because AuthUi is built from this rule when the field is initialised.
     */
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val ui = AuthUi(rule)

    companion object {
        /** The app reads the stand-in's address at start, so it must listen before the first activity. */
        @BeforeClass @JvmStatic fun stubs() { Stubs.start() }
    }

    @After fun tearDown() {
        // Removes the app that hostPushToken created, so a later test can initialise Firebase
        // again.
        FirebaseApp.getApps(RuntimeEnvironment.getApplication()).forEach(FirebaseApp::delete)
        stopKoin()
    }

    /** The host's part of push: Firebase set up (as the merged manifest and google-services would) with a token Play services issued before. */
    private fun hostPushToken(token: String) {
        val app = RuntimeEnvironment.getApplication()
        // Each key "com.google.firebase.components:<registrar class>" names a registrar for
        // messaging, installations and transport, the form Firebase reads from
        // ComponentDiscoveryService metadata.
        val registrars = Bundle().apply {
            listOf("messaging.FirebaseMessagingRegistrar", "installations.FirebaseInstallationsRegistrar", "datatransport.TransportRegistrar")
                .forEach { putString("com.google.firebase.components:com.google.firebase.$it", "com.google.firebase.components.ComponentRegistrar") }
        }
        // Registers the discovery service with Robolectric's package manager so initializeApp
        // finds those registrars.
        shadowOf(app.packageManager).addOrUpdateService(ServiceInfo().apply {
            packageName = app.packageName; name = ComponentDiscoveryService::class.java.name; metaData = registrars
        })
        // The sender id 1234 set here is the same number that appears in the token cache key
        // written below.
        FirebaseApp.initializeApp(app, FirebaseOptions.Builder().setApplicationId("1:1234:android:0").setApiKey("test-key").setProjectId("torrerio-test").setGcmSenderId("1234").build())
        // FirebaseMessaging's cache of the issued token; without its no-backup marker it treats the cache as restored and drops it.
        File(app.noBackupFilesDir, "com.google.android.gms.appid-no-backup").createNewFile()
        // Mode 0 is MODE_PRIVATE; commit() writes synchronously, so the token is stored before
        // anything reads it.
        app.getSharedPreferences("com.google.android.gms.appid", 0).edit()
            .putString("|T|1234|*", """{"token":"$token","appVersion":"1","timestamp":${System.currentTimeMillis()}}""").commit()
    }

    /** Taps the clickable node whose text contains [part] (texts the view model builds, e.g. the plan button). */
    private fun tapContaining(part: String) {
        // Waits first, since onNode fails at once when no node matches yet.
        ui.waitFor(part)
        // hasClickAction excludes labels with the same text; scrolling first brings a button below
        // the fold into view.
        rule.onNode(hasText(part, substring = true) and hasClickAction()).performScrollTo().performClick()
    }

    private fun promo(code: String) {
        rule.onNode(hasSetTextAction()).performScrollTo().performTextReplacement(code) // checkout's only field
        // Applies the code typed into the field; the result is checked by the caller.
        ui.tap(ui.t("apply"))
    }

    /** From the plan screen on a premium path to checkout with the first free premium number of the catalogue. */
    private fun pickPremium(): String {
        ui.tap(ui.t("svc_premium_title"))
        // Premium numbers are reached through the Essential plan button, whose label is built at
        // runtime.
        tapContaining("Continue — Essential")
        ui.waitFor(ui.t("premium_numbers"))
        // Picks the first catalogue entry with a selectionFee key whose value is not JSON null (a
        // JsonNull prints as "null").
        val e164 = Stubs.get("/api/mobile/catalog", ui.token())["catalog"]!!.jsonArray
            .map { it.jsonObject }.first { "selectionFee" in it && it["selectionFee"].toString() != "null" }["number"]!!.jsonPrimitive.content
        // takeLast(10) turns "+1" plus ten digits into the national number typed into the search
        // field.
        rule.onNode(hasSetTextAction() and hasText(ui.t("shop_search_ph"))).performTextReplacement(e164.takeLast(10))
        ui.tap(formatUs(e164))
        ui.waitFor(ui.t("review_and_pay"))
        return e164
    }

    /**
     * Walks the random-number path with the Plus plan for 6 months, tries a bad then a good promo,
     * assigns, sends the receipt and goes home.
     */
    @Test fun randomNumberWithPlanTermPromoReceiptThenHome() {
        val email = Stubs.uniqueEmail("buy")
        ui.signUpToChoose(email, "Ana", "Lima")
        ui.tap(ui.t("svc_random_title"))
        ui.waitFor(ui.t("your_plan"))
        ui.tap(ui.t("term_6_months"))
        ui.tap(ui.t("plan_plus"))
        // Plus for 6 months is priced $91.75 in the button label.
        tapContaining("Continue — Plus $91.75 / 6 months")
        ui.waitFor(ui.t("review_and_pay"))
        ui.waitFor("Plus Plan · 6 months")
        // An unknown code is refused with a toast before the valid code is tried.
        promo("NOPE")
        ui.waitToast("Invalid promo code")
        promo("WELCOME20")
        ui.waitFor(ui.t("promo_paren").replace("{code}", "WELCOME20"))
        // WELCOME20 brings $91.75 down to $71.75, a $20.00 discount.
        ui.waitFor("$71.75")
        ui.tap(ui.t("activate_now_preview"))
        ui.tap(ui.t("assign"))
        ui.waitFor(ui.t("number_assigned"))
        // single() fails unless the account now holds exactly one number.
        val number = Stubs.account(email)["numbers"]!!.jsonArray.single().jsonPrimitive.content
        ui.waitFor(formatUs(number))
        rule.onNode(hasSetTextAction() and hasText(ui.t("receipt_email_ph"))).performScrollTo().performTextReplacement(email)
        ui.tap(ui.t("send_receipt"))
        ui.waitToast("Receipt sent to $email ✓")
        // The receipts list must hold exactly one entry: the address the receipt was sent to.
        assertEquals(email, Stubs.account(email)["receipts"]!!.jsonArray.single().jsonPrimitive.content)
        // Push is set up only now, so the token can only be sent after going home.
        hostPushToken("tok-p5")
        // peek does not consume the queue; nothing may have been started before going home.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).peekNextStartedService())
        ui.tap(ui.t("go_to_home"))
        ui.waitFor(ui.t("your_us_number"))
        ui.waitFor("Ana")
        ui.waitFor(formatUs(number))
        // Signed in with a number now: the call service is started and the push token is sent, as on sign-in.
        assertEquals(CallService::class.java.name, shadowOf(RuntimeEnvironment.getApplication()).nextStartedService?.component?.className)
        // Idling the main looper runs posted work until the account's pushTokens text contains
        // "tok-p5", for up to 10 seconds.
        rule.waitUntil(10_000) { ShadowLooper.idleMainLooper(); Stubs.account(email)["pushTokens"].toString().contains("tok-p5") }
    }

    @Test fun premiumNumberFromCatalogue() {
        val email = Stubs.uniqueEmail("shop")
        ui.signUpToChoose(email)
        val e164 = pickPremium()
        // A premium number adds a one-time line to the review screen.
        ui.waitFor(ui.t("one_time_paren"))
        ui.tap(ui.t("activate_now_preview"))
        ui.tap(ui.t("assign"))
        ui.waitFor(ui.t("number_assigned"))
        // The assigned number must be exactly the catalogue entry pickPremium chose.
        assertEquals(e164, Stubs.account(email)["numbers"]!!.jsonArray.single().jsonPrimitive.content)
    }

    @Test fun numberTakenMeanwhileShowsFailureThenTryAgain() {
        ui.signUpToChoose(Stubs.uniqueEmail("fail"))
        val e164 = pickPremium()
        // A second account with no numbers reserves the same number through the server while the
        // first sits at checkout.
        val other = Stubs.register(numbers = 0)
        Stubs.post("/api/mobile/numbers/reserve", """{"e164":"$e164"}""", other.token)
        ui.tap(ui.t("activate_now_preview"))
        ui.tap(ui.t("assign"))
        ui.waitFor(ui.t("something_went_wrong"))
        ui.waitFor("This number is no longer available")
        // Only the presence of a "REF-" reference is checked, not its value.
        assertTrue(rule.onAllNodes(hasText("REF-", substring = true)).fetchSemanticsNodes().isNotEmpty())
        ui.tap(ui.t("try_again_cta"))
        // Try again must lead back to the review screen.
        ui.waitFor(ui.t("review_and_pay"))
    }
}
