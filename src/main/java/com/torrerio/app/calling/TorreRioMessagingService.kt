package com.torrerio.app.calling

import android.os.PowerManager
import android.util.Log
import com.google.firebase.messaging.FirebaseMessagingService
import com.google.firebase.messaging.RemoteMessage
import com.torrerio.app.feature.messages.SmsUnread
import com.torrerio.shared.repository.AuthRepository
import org.koin.java.KoinJavaComponent
import java.time.Instant

/**
 * Handles the server's data pushes: incoming calls, missed calls, voicemails and
 * new messages.
 *
 * For an incoming call it starts [CallService] and tells [CallEngine] to re-check
 * the network.
 */
class TorreRioMessagingService : FirebaseMessagingService() {

    /**
     * Tokens are only sent while signed in; see PushToken.send.
     */
    override fun onNewToken(token: String) = PushToken.send(token)

    override fun onMessageReceived(message: RemoteMessage) {
        val data = message.data
        // Not signed in → ignore the push entirely.
        if (!KoinJavaComponent.get<AuthRepository>(AuthRepository::class.java).loggedIn()) return
        // A missing or unrecognised "type" matches no branch, so the push is dropped without
        // effect.
        when (data["type"]) {
            "incoming_call" -> {
                Log.i("TorreRioPush", "incoming call push: starting the call service")
                // Keep the CPU awake for up to 20 s while the call service starts.
                getSystemService(PowerManager::class.java)
                    ?.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "torrerio:push")
                    ?.acquire(20_000L)
                // A failure to start is only logged, so the network re-check below still runs.
                runCatching { CallService.start(applicationContext) }
                    .onFailure { Log.w("TorreRioPush", "call service refused", it) }
                // Let the call engine re-check its connection.
                KoinJavaComponent.get<CallEngine>(CallEngine::class.java).networkChanged()
            }
            "missed_call" -> CallAlerts.addMissed(
                applicationContext,
                CallAlerts.Missed(
                    uuid = data["uuid"] ?: "",
                    peer = data["peer"] ?: "",
                    at = epoch(data["at"]),
                ),
            )
            "new_voicemail" -> {
                val vmId = data["voicemail_id"] ?: ""
                // An empty or whitespace-only id is never stored as a voicemail.
                if (vmId.isNotBlank()) {
                    CallAlerts.addVoicemail(
                        applicationContext,
                        CallAlerts.Voicemail(
                            id = vmId,
                            peer = data["peer"] ?: "",
                            at = epoch(data["at"]),
                            seconds = data["seconds"]?.toIntOrNull() ?: 0,
                        ),
                    )
                } else {
                    // No voicemail id in the payload: record it as a missed call.
                    CallAlerts.addMissed(
                        applicationContext,
                        CallAlerts.Missed(
                            uuid = data["uuid"] ?: "",
                            peer = data["peer"] ?: "",
                            at = epoch(data["at"]),
                        ),
                    )
                }
            }
            "new_sms" -> {
                // Bump the unread badge for this peer, tagged with the line it arrived on.
                SmsUnread.arrivedInForeground(
                    applicationContext,
                    peer = data["peer"] ?: "",
                    line = data["line"],
                    pushTitle = message.notification?.title,
                    pushBody = message.notification?.body,
                )
            }
        }
    }

    /**
     * Instant.parse throws on a null or malformed "at", so a missing or bad timestamp records the
     * alert at the current time instead of dropping it.
     */
    private fun epoch(iso: String?): Long =
        runCatching { Instant.parse(iso).toEpochMilli() }
            .getOrElse { System.currentTimeMillis() }
}
