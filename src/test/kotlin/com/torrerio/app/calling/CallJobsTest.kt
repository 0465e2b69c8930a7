/*
 * Exercises calling from MainActivity and the call service. It covers registration and online
 * state, outgoing and incoming calls with answer, hang-up, busy and a refused microphone, and
 * emergency numbers. It also covers in-call controls, notification actions and push messages. The
 * CallUi helper drives CallEngine and the service and reads the far side's call record, which
 * Stubs keeps per account email. StandInRecord keeps media effects such as the last track and sent
 * DTMF. It and CallAlerts are cleared before every test, and Koin is stopped after each.
 */
package com.torrerio.app.calling

import android.app.Notification
import android.content.Intent
import android.content.pm.PackageManager
import android.media.AudioDeviceInfo
import android.media.AudioManager
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performClick
import com.torrerio.app.MainActivity
import com.torrerio.app.settings.JobUi
import com.torrerio.testing.Stubs
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.BeforeClass
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.AudioDeviceInfoBuilder
import org.webrtc.StandInRecord

/** Calling jobs from MainActivity against the SIP, REST and WebRTC stand-ins. */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w411dp-h891dp") // a phone-sized screen: the keypad's Call key sits below 470dp
class CallJobsTest {
    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    /**
     * JobUi supplies the shared sign-in step; CallUi supplies the calling steps and lookups.
     */
    private val ui = JobUi(rule)
    private val call = CallUi(rule)
    private fun t(key: String) = call.t(key)

    companion object {
        @BeforeClass @JvmStatic fun stubs() { Stubs.start() }
    }

    /**
     * Clearing the recorded track and DTMF and the app's call alerts keeps one test's leftovers
     * from meeting the next test's waits.
     */
    @Before fun reset() {
        StandInRecord.reset()
        CallAlerts.clear(call.app)
    }

    @After fun tearDown() = stopKoin()

    /**
     * Every test registers a new account, so far-side call records kept by email never mix between
     * tests.
     */
    private fun signedIn(): Stubs.Account = Stubs.register().also { ui.signIn(it) }

    @Test fun signInStartsServiceThatRegistersAndShowsOnline() {
        val acc = signedIn()
        // online() returns the running service so that its foreground notification can be read.
        val service = call.online()
        assertTrue(call.registered(acc.email))
        call.waitUntil { call.title(shadowOf(service).lastForegroundNotification) == t("call_online_title") }
    }

    @Test fun lineStoppedAndStartedAgainAtOnceComesBackOnline() {
        val acc = signedIn()
        call.online()
        // goOffline and goOnline are called with nothing in between. The test then requires the
        // engine to reach ONLINE and the account to be registered on the server side.
        call.engine.goOffline()
        call.engine.goOnline()
        Thread.sleep(1_500) // past the wait for the unregister's answer
        call.waitUntil { call.engine.online.value == CallEngine.Online.ONLINE && call.registered(acc.email) }
    }

    @Test fun keypadCallRingsIsAnsweredAndHungUp() {
        val acc = signedIn()
        call.online()
        // The microphone is granted before dialling; refusedMicrophoneEndsTheCallBeforeItStarts
        // covers the case without it.
        call.grantMic()
        call.dial("3105550142")
        call.openCallScreen().use {
            call.waitText(t("call_ringing"))
            // The far side's record reads ringing until farAnswer, and confirmed after it.
            assertEquals("ringing", call.farState(acc.email))
            call.farAnswer(acc.email)
            call.waitUntil { call.engine.ui.value?.phase == CallEngine.Phase.ACTIVE }
            // Call time text that starts with 00:0 shows the call clock has begun and is within
            // its first ten seconds.
            call.waitText("00:0")
            assertEquals("confirmed", call.farState(acc.email))
            call.tapOnCallScreen(t("call_hangup"))
            call.waitUntil { call.farState(acc.email) == "ended" }
            // endedBy app shows that the hang-up came from this phone.
            assertEquals("app", call.farCall(acc.email)!!["endedBy"]!!.jsonPrimitive.content)
        }
    }

    @Test fun emergencyNumberOpensTheSystemDialerWithIt() {
        val acc = signedIn()
        call.dial("911")
        // 911 is handed to the system dialer as ACTION_DIAL with the data tel:911.
        call.waitUntil { shadowOf(call.app).peekNextStartedActivity()?.action == Intent.ACTION_DIAL }
        assertEquals("tel:911", shadowOf(call.app).nextStartedActivity.dataString)
        assertEquals(null, call.farCall(acc.email)) // never placed by the app
    }

    @Test fun busyFarEndShowsBusy() {
        val acc = signedIn()
        call.online()
        call.grantMic()
        call.dial("3105550144")
        call.openCallScreen().use {
            call.waitUntil { call.farState(acc.email) == "ringing" }
            // The far side rejects the pending call by its callId with code 486. The app must show
            // that as call_end_busy.
            Stubs.post("/stub/sip/reject", """{"callId":"${call.farCall(acc.email)!!["callId"]!!.jsonPrimitive.content}","code":486}""")
            call.waitText(t("call_end_busy"))
        }
    }

    @Test fun refusedMicrophoneEndsTheCallBeforeItStarts() {
        val acc = signedIn()
        call.online()
        call.dial("3105550145")
        call.openCallScreen().use { screen ->
            screen.onActivity { a ->
                val req = shadowOf(a).lastRequestedPermission
                @Suppress("DEPRECATION")
                a.onRequestPermissionsResult(req.requestCode, req.requestedPermissions, intArrayOf(PackageManager.PERMISSION_DENIED))
            }
            call.waitText(t("call_end_mic"))
            assertEquals(null, call.farCall(acc.email)) // no INVITE left the phone
        }
    }

    @Test fun wrongSipPasswordEndsInRegistrationFailed() {
        val acc = signedIn()
        // Changes the SIP password on the server side, so the credentials the app holds no longer
        // match.
        Stubs.post("/stub/sip/password", """{"email":"${acc.email}","password":"not-the-one-handed-out"}""")
        val service = call.runService()
        // With the mismatched credentials the engine must settle on FAILED, with no registration,
        // and the notification title must become call_offline_title.
        call.waitUntil { call.engine.online.value == CallEngine.Online.FAILED }
        assertEquals(false, call.registered(acc.email))
        call.waitUntil { call.title(shadowOf(service).lastForegroundNotification) == t("call_offline_title") }
    }

    @Test fun incomingCallIsAnsweredAndEndedByTheFarEnd() {
        val acc = signedIn()
        call.online()
        call.grantMic()
        // callIn rings the account's first number from an outside caller.
        call.callIn(acc.numbers[0], "+13105550177")
        call.openCallScreen().use {
            call.waitText(t("call_incoming"))
            call.tapOnCallScreen(t("call_answer"))
            call.waitUntil { call.farState(acc.email) == "confirmed" }
            call.waitUntil { call.engine.ui.value?.phase == CallEngine.Phase.ACTIVE }
            call.farHangup(acc.email)
            call.waitText(t("call_ended"))
        }
    }

    @Test fun declineFromNotificationThenAnswerFromItsCallScreen() {
        val acc = signedIn()
        call.online()
        call.grantMic()
        call.callIn(acc.numbers[0], "+13105550188")
        // Notification 1002 is the one that carries the decline and answer actions used here.
        call.waitUntil { call.notification(1002) != null }
        call.intentOf(call.notification(1002), Notification.EXTRA_DECLINE_INTENT).send()
        call.waitUntil { call.farState(acc.email) == "ended" }
        // Declining from the notification must reject the call with code 486, the same code
        // busyFarEndShowsBusy sends from the far side.
        assertEquals(486, call.farCall(acc.email)!!["code"]!!.jsonPrimitive.content.toInt())

        call.callIn(acc.numbers[0], "+13105550199")
        // The second call waits for both the INCOMING phase and a 1002 notification, so the answer
        // action read next belongs to this call.
        call.waitUntil { call.engine.ui.value?.phase == CallEngine.Phase.INCOMING && call.notification(1002) != null }
        // savedIntent gives the Intent that the answer PendingIntent wraps, so it can be launched
        // as an activity.
        val answer = shadowOf(call.intentOf(call.notification(1002), Notification.EXTRA_ANSWER_INTENT)).savedIntent
        call.launch(answer).use {
            call.waitUntil { call.farState(acc.email) == "confirmed" }
            call.waitText("00:0")
            call.tapOnCallScreen(t("call_hangup"))
            call.waitUntil { call.farState(acc.email) == "ended" }
        }
    }

    @Test fun muteSpeakerAndDtmfReachMediaAndAudio() {
        val acc = signedIn()
        call.online()
        call.grantMic()
        val audio = call.app.getSystemService(AudioManager::class.java)
        // Adds a built-in speaker to the available communication devices, so a switch to it can be
        // seen in communicationDevice.
        shadowOf(audio).addAvailableCommunicationDevice(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_SPEAKER).build(), false)
        call.dial("3105550143")
        call.openCallScreen().use {
            call.waitUntil { call.farState(acc.email) == "ringing" }
            call.farAnswer(acc.email)
            call.waitText("00:0")
            call.tapOnCallScreen(t("call_mute"))
            // Mute must disable the last audio track recorded in StandInRecord.
            call.waitUntil { StandInRecord.lastTrack?.enabled() == false }
            call.tapOnCallScreen(t("call_speaker"))
            call.waitUntil { audio.communicationDevice?.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER }
            call.tapOnCallScreen(t("call_keypad"))
            call.onCallScreen(hasText("5") and hasClickAction()).performClick()
            // Tapping 5 on the in-call keypad must send exactly one DTMF tone, 5.
            call.waitUntil { StandInRecord.dtmf == listOf("5") }
            call.tapOnCallScreen(t("call_hangup"))
            call.waitUntil { call.farState(acc.email) == "ended" }
        }
    }

    @Test fun missedCallAndVoicemailPushesNotifyAndBadgeRecents() {
        val acc = signedIn()
        // push() delivers a message data map. The notification is checked right after it, with no
        // wait.
        call.push("type" to "missed_call", "uuid" to "m-${acc.email}", "peer" to "+13105550111", "at" to "2026-01-02T03:04:05Z")
        assertEquals(t("missed_one"), call.title(call.notification(1003)))
        call.push("type" to "new_voicemail", "voicemail_id" to "vm-${acc.email}", "peer" to "+13105550112", "seconds" to "75")
        // A voicemail of 75 seconds must appear in the vm_one title as 1:15, put into the {d}
        // slot.
        assertEquals(t("vm_one").replace("{d}", "1:15"), call.title(call.notification(1004)))
        val recents = hasText(t("nav_recents")) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)
        // After the missed call and the voicemail, the Calls tab must carry the text 2.
        call.waitUntil { rule.onAllNodes(recents and hasText("2")).fetchSemanticsNodes().isNotEmpty() }
    }

    @Test fun incomingCallPushWhileOfflineRegistersAndRings() {
        val acc = signedIn()
        shadowOf(call.app).clearStartedServices() // the host keeps the service down: offline
        call.callIn(acc.numbers[0], "+13105550166")
        // With the service down there is no registration, so the far side's call stays waiting and
        // cannot ring the phone yet.
        assertEquals("waiting", call.farState(acc.email))
        // The incoming_call push followed by runService must bring the registration up, so the
        // waiting call rings and reads ringing.
        call.push("type" to "incoming_call")
        call.runService()
        call.waitUntil { call.registered(acc.email) }
        call.openCallScreen().use {
            call.waitText(t("call_incoming"))
            assertEquals("ringing", call.farState(acc.email))
        }
    }

    @Test fun newTokenIsPostedToTheServer() {
        val acc = signedIn()
        // Builds the messaging service directly and hands it a new push token. The account's
        // pushTokens list on the server must then contain that token.
        Robolectric.buildService(TorreRioMessagingService::class.java).create().get().onNewToken("tok-new")
        call.waitUntil { Stubs.account(acc.email)["pushTokens"]!!.jsonArray.toString().contains("tok-new") }
    }
}
