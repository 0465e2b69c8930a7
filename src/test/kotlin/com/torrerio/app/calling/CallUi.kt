package com.torrerio.app.calling

import android.Manifest
import android.app.Notification
import android.app.NotificationManager
import android.content.Intent
import android.os.Looper
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ActivityScenario
import com.google.firebase.messaging.RemoteMessage
import com.torrerio.shared.i18n.Strings
import com.torrerio.testing.Stubs
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.Assert.assertEquals
import org.koin.java.KoinJavaComponent
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/** Steps the calling job tests share: the host's part (services, activities, pushes) and the SIP far end. */
class CallUi(private val rule: AndroidComposeTestRule<*, *>) {
    fun t(key: String) = Strings.t(key)
    val app get() = RuntimeEnvironment.getApplication()
    val engine: CallEngine get() = KoinJavaComponent.get(CallEngine::class.java)

    /** Waits for [cond], letting the main looper run (broadcasts, Dispatchers.Main) between checks. */
    fun waitUntil(ms: Long = 15_000, cond: () -> Boolean) =
        rule.waitUntil(ms) { shadowOf(Looper.getMainLooper()).idle(); cond() }

    /** The host runs the CallService the app asked to start. */
    fun runService(): CallService {
        val intent = shadowOf(app).nextStartedService
        assertEquals(CallService::class.java.name, intent?.component?.className)
        return Robolectric.buildService(CallService::class.java, intent).create().startCommand(0, 1).get()
    }

    /** Runs the service and waits until the engine is registered. */
    fun online(): CallService = runService().also { waitUntil(20_000) { engine.online.value == CallEngine.Online.ONLINE } }

    fun grantMic() = shadowOf(app).grantPermissions(Manifest.permission.RECORD_AUDIO)

    /** The host opens the call screen the app started. */
    fun openCallScreen(): ActivityScenario<CallActivity> {
        waitUntil { shadowOf(app).peekNextStartedActivity()?.component?.className == CallActivity::class.java.name }
        return ActivityScenario.launch(shadowOf(app).nextStartedActivity)
    }

    /** Types [number] on the keypad tab and taps Call. */
    fun dial(number: String) {
        number.forEach { rule.onNode(hasText(it.toString()) and hasClickAction()).performClick() }
        rule.onNode(hasContentDescription(t("call")) and hasClickAction()).performClick()
    }

    /** A node of the call screen (its root holds the call's status texts). */
    fun onCallScreen(matcher: androidx.compose.ui.test.SemanticsMatcher) =
        rule.onNode(matcher and hasAnyAncestor(isRoot() and hasAnyDescendant(hasText(t("call_hangup")) or hasContentDescription(t("call_hangup")) or hasContentDescription(t("call_answer")))))

    fun tapOnCallScreen(description: String) = onCallScreen(hasContentDescription(description) and hasClickAction()).performClick()

    fun waitText(text: String, ms: Long = 15_000) =
        waitUntil(ms) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    fun notification(id: Int): Notification? =
        shadowOf(app.getSystemService(NotificationManager::class.java)).getNotification(id)

    fun title(n: Notification?) = n?.extras?.getCharSequence(Notification.EXTRA_TITLE)?.toString()

    /** The host delivers a data push. */
    fun push(vararg data: Pair<String, String>) {
        val service = Robolectric.buildService(TorreRioMessagingService::class.java).create().get()
        service.onMessageReceived(RemoteMessage.Builder("test@fcm.googleapis.com").setData(mapOf(*data)).build())
    }

    // ---- the SIP stand-in's far end ----
    fun sipState(): JsonObject = Stubs.get("/stub/sip/state")

    fun registered(email: String) = sipState()["registrations"]!!.jsonArray.any { it.jsonObject["email"]!!.jsonPrimitive.content == email }

    /** The far end's latest call with [email]'s account, or null. */
    fun farCall(email: String): JsonObject? =
        sipState()["calls"]!!.jsonArray.map { it.jsonObject }.lastOrNull { it["email"]!!.jsonPrimitive.content == email }

    fun farState(email: String) = farCall(email)?.get("state")?.jsonPrimitive?.content

    /** The far end calls [to] from [from]; returns the call id. */
    fun callIn(to: String, from: String): String =
        Stubs.post("/stub/sip/call", """{"to":"$to","from":"$from"}""")["callId"]!!.jsonPrimitive.content

    fun farAnswer(email: String) = Stubs.post("/stub/sip/answer", """{"callId":"${farCall(email)!!["callId"]!!.jsonPrimitive.content}"}""")

    fun farHangup(email: String) = Stubs.post("/stub/sip/hangup", """{"callId":"${farCall(email)!!["callId"]!!.jsonPrimitive.content}"}""")

    fun intentOf(n: Notification?, key: String): android.app.PendingIntent =
        @Suppress("DEPRECATION") n!!.extras.getParcelable<android.app.PendingIntent>(key)!!

    fun launch(intent: Intent): ActivityScenario<CallActivity> = ActivityScenario.launch(intent)
}
