/*
 * A Robolectric test that the update prompt appears when the Stubs server announces release 999
 * before MainActivity starts, and that closing it clears AppUpdater.offer. The RuleChain puts the
 * release resource outside the activity rule: before() sets the newer release before launch, and
 * after() runs once the activity is closed, calling AppUpdater.later, stopping Koin and setting
 * the announced release back to version 1.
 */
package com.torrerio.app.settings

import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import com.torrerio.app.MainActivity
import com.torrerio.app.update.AppUpdater
import com.torrerio.testing.Stubs
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Rule
import org.koin.core.context.stopKoin
import org.junit.Test
import org.junit.rules.ExternalResource
import org.junit.rules.RuleChain
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** A newer release announced by the stand-in shows the update prompt at start; "later" puts it away. */
@RunWith(RobolectricTestRunner::class)
class UpdateJobTest {
    companion object { @JvmStatic @BeforeClass fun stubs() { Stubs.start() } }

    /**
     * Not annotated as a rule, since the chain below applies it inside newer.
     */
    private val rule = createAndroidComposeRule<MainActivity>()
    private val ui = JobUi(rule)
    private val newer = object : ExternalResource() {
        override fun before() {
            Stubs.setRelease("""{"versionCode":999,"versionName":"9.9","url":"{base}/downloads/torrerio-9.9.apk","size":0,"required":false,"notes":"Clearer calls","notesEn":"Clearer calls"}""")
        }
        override fun after() {
            AppUpdater.later()
            stopKoin()
            Stubs.setRelease("""{"versionCode":1,"versionName":"1.0","url":"{base}/downloads/torrerio-1.0.apk","size":0,"required":false,"notes":"First release.","notesEn":"First release."}""")
        }
    }
    @get:Rule val chain: RuleChain = RuleChain.outerRule(newer).around(rule)

    @Test fun newerReleaseShowsPromptLaterDismisses() {
        ui.waitFor(ui.t("update_found"))
        ui.waitFor("Clearer calls")
        // Closing with the close button must hide the prompt and clear the offered update.
        rule.onNodeWithContentDescription(ui.t("update_close")).performClick()
        ui.gone(ui.t("update_found"))
        assertNull(AppUpdater.offer.value)
    }
}
