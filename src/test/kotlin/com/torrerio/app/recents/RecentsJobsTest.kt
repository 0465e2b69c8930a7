/*
 * Robolectric tests for the Recents tab: calls are seeded into the Stubs account before sign-in,
 * and the screen's filters and voicemail player are checked against them. The first test checks
 * that the missed filter hides a dialled call and that a missed row opens call info. The second
 * registers the voicemail clip with ShadowMediaPlayer, presses play and waits for both the
 * VoicemailPlayer state and the server's read flag. tearDown stops VoicemailPlayer before Koin,
 * because its state is held outside the activity.
 */
package com.torrerio.app.recents

import android.net.Uri
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.torrerio.app.MainActivity
import com.torrerio.app.calling.VoicemailPlayer
import com.torrerio.app.settings.JobUi
import com.torrerio.app.ui.components.prettyNumber
import com.torrerio.shared.config.ApiConfig
import com.torrerio.testing.Stubs
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.BeforeClass
import org.junit.Rule
import org.koin.core.context.stopKoin
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowMediaPlayer
import org.robolectric.shadows.util.DataSource
import org.robolectric.shadows.ShadowToast

/** Recents and voicemail jobs from MainActivity against the REST stand-in. */
@RunWith(RobolectricTestRunner::class)
class RecentsJobsTest {
    companion object { @JvmStatic @BeforeClass fun stubs() { Stubs.start() } }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * Declared after rule, since JobUi is built from this rule.
     */
    private val ui = JobUi(rule)

    @After fun tearDown() { VoicemailPlayer.stop(); stopKoin() }

    @Test fun recentsMissedFilterOpensCallInfo() {
        val acc = Stubs.register()
        val missed = "+13105550111"
        val dialled = "+13105550122"
        // The outbound call of 65 seconds has no missed status, so the missed filter must hide it.
        Stubs.seedCall(acc.email, "outbound", acc.numbers[0], dialled, durationSec = 65)
        Stubs.seedCall(acc.email, "inbound", missed, acc.numbers[0], status = "missed")
        ui.signIn(acc)
        ui.tab("nav_recents")
        ui.waitFor(prettyNumber(missed))
        ui.waitFor(prettyNumber(dialled))
        ui.tap(ui.t("missed"))
        ui.gone(prettyNumber(dialled))
        // The missed row stays after filtering and opens the call-info screen.
        ui.tap(prettyNumber(missed))
        ui.waitFor(ui.t("lite_save_contact")) // the call-info screen
    }

    @Test fun voicemailPlaysAndIsMarkedRead() {
        val acc = Stubs.register()
        // A 12-second voicemail on a missed call; seedCall returns the row with its voicemail_id.
        val call = Stubs.seedCall(acc.email, "inbound", "+13105550133", acc.numbers[0], status = "missed", voicemailSec = 12)
        val id = call["voicemail_id"]!!.jsonPrimitive.content
        ui.signIn(acc)
        // JobUi.signIn has already waited for a token, so the !! is expected to hold.
        val token = ui.auth.token()!!
        // The shadow player needs to know the stand-in's clip the app streams.
        ShadowMediaPlayer.addMediaInfo(
            DataSource.toDataSource(
                ApplicationProvider.getApplicationContext(),
                Uri.parse("${ApiConfig.baseUrl}/api/app/voicemails/$id/audio"),
                mapOf("Authorization" to "Bearer $token"),
            ),
            ShadowMediaPlayer.MediaInfo(12_000, 0),
        )
        ui.tab("nav_recents")
        ui.tap(ui.t("nav_voicemail"))
        ui.waitFor(prettyNumber("+13105550133"))
        rule.onNodeWithContentDescription(ui.t("lite_vm_play")).performClick()
        // Waits up to 5 s for the player to report this voicemail id as playing.
        ui.until(5_000) { VoicemailPlayer.playing.value == id }
        // Polls the call history until this voicemail's voicemail_read is "true".
        ui.until(10_000) {
            Stubs.get("/api/voice/history", token)["calls"]!!.jsonArray.map { it.jsonObject }
                .first { it["voicemail_id"]?.jsonPrimitive?.content == id }["voicemail_read"]!!.jsonPrimitive.content == "true"
        }
        rule.waitForIdle()
        // Checked again after idling so a late failure that reset the player would be caught.
        assertEquals(id, VoicemailPlayer.playing.value) // prepared and playing, no failure
        assertNotEquals(ui.t("lite_vm_failed"), ShadowToast.getTextOfLatestToast())
    }
}
