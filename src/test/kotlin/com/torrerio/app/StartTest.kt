/*
 * Checks what MainActivity shows on a cold start. With no stored session it lands on sign-in and
 * shows no tab nodes. With a session it opens on the keypad, shows all five tabs and starts
 * CallService. A recents link intent selects the Calls tab. Sessions are made before launch by
 * registering through Stubs and logging in through the app's own AuthRepository, so the activity
 * finds them already stored.
 */
package com.torrerio.app

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.assertCountEquals
import androidx.compose.ui.test.assertIsDisplayed
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithText
import android.content.Intent
import androidx.test.core.app.ActivityScenario
import com.torrerio.app.navigation.AppLinks
import com.torrerio.app.calling.CallService
import com.torrerio.shared.i18n.Strings
import com.torrerio.shared.repository.AuthRepository
import com.torrerio.testing.Stubs
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.koin.java.KoinJavaComponent
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** The app starts from its own MainActivity — sign-in when signed out, keypad and tabs with a stored session. */
@RunWith(RobolectricTestRunner::class)
class StartTest {
    @get:Rule val compose = createEmptyComposeRule()

    /**
     * Matches nodes whose semantics role is Tab, the role the bottom bar gives every tab cell.
     * Counting these shows whether the bar is there at all.
     */
    private val tab = SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)
    private fun t(key: String) = Strings.t(key)

    // Robolectric makes a new Application (and so a new Koin) for every test.
    @After fun tearDown() { stopKoin() }

    companion object {
        /**
         * Stubs starts once for the class, before any activity is launched.
         */
        @BeforeClass @JvmStatic fun stubs() { Stubs.start() }
    }

    @Test fun signedOutStartShowsSignIn() {
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText(t("sign_in_cta")).assertIsDisplayed()
            compose.onAllNodes(tab).assertCountEquals(0)
        }
    }

    private fun signIn() {
        val acc = Stubs.register()
        // Logs in through the AuthRepository of the running Koin graph and blocks until it
        // finishes. getOrThrow fails the test at once if the login result is a failure.
        runBlocking { KoinJavaComponent.get<AuthRepository>(AuthRepository::class.java).login(acc.email, acc.password).getOrThrow() }
    }

    @Test fun storedSessionStartsOnKeypadWithBottomNav() {
        signIn()
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.onNodeWithText(t("lite_call_to")).assertIsDisplayed()
            // The keypad tab must carry the selected state, not just be shown.
            compose.onNode(hasText(t("nav_keypad")) and tab).assertIsSelected()
            listOf("nav_recents", "nav_messages", "nav_contacts", "nav_settings")
                .forEach { compose.onNode(hasText(t(it)) and tab).assertIsDisplayed() }
            compose.onAllNodes(hasText(t("sign_in_cta"))).assertCountEquals(0)
            // A cold start with a session brings the call service up, as signing in does.
            val started = shadowOf(RuntimeEnvironment.getApplication()).nextStartedService
            assertEquals(CallService::class.java.name, started.component?.className)
        }
    }

    @Test fun recentsLinkOpensCallsTab() {
        signIn()
        val link = Intent(RuntimeEnvironment.getApplication(), MainActivity::class.java)
            .setAction(AppLinks.ACTION_RECENTS).putExtra(AppLinks.EXTRA_FILTER, AppLinks.RECENTS_MISSED)
        ActivityScenario.launch<MainActivity>(link).use {
            // Waits up to 10 seconds for the pending recents link in AppLinks to read null again,
            // and only then checks which tab is selected.
            compose.waitUntil(10_000) { AppLinks.recents.value == null }
            compose.onNode(hasText(t("nav_recents")) and tab).assertIsSelected()
        }
    }
}
