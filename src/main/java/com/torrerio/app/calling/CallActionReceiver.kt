package com.torrerio.app.calling

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import org.koin.core.component.KoinComponent
import org.koin.core.component.inject

/** Handles call notification actions: HANGUP ends the call through `CallEngine.endCall()`,
 *  MISSED_SEEN marks missed calls as seen. */
class CallActionReceiver : BroadcastReceiver(), KoinComponent {
    /**
     * Resolved lazily, so a MISSED_SEEN broadcast never builds the engine.
     */
    private val engine: CallEngine by inject()

    override fun onReceive(context: Context, intent: Intent) {
        // Any other action is ignored.
        when (intent.action) {
            HANGUP -> engine.endCall()
            MISSED_SEEN -> CallAlerts.seenMissed(context)
        }
    }

    companion object {
        /**
         * These strings must match the actions set on the notification intents, or taps do
         * nothing.
         */
        const val HANGUP = "com.torrerio.app.call.HANGUP"
        /** The user saw the missed-call notification. */
        const val MISSED_SEEN = "com.torrerio.app.call.MISSED_SEEN"
    }
}
