package com.torrerio.app.calling

import android.content.Context
import android.util.Log
import com.google.firebase.FirebaseApp
import com.google.firebase.messaging.FirebaseMessaging
import com.torrerio.shared.network.TorreRioApi
import com.torrerio.shared.repository.AuthRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch
import org.koin.java.KoinJavaComponent

/**
 * Syncs the device's push token to the server.
 *
 * Best-effort throughout: failures are only logged. No-ops when Firebase isn't
 * configured or the user isn't logged in.
 */
object PushToken {

    /**
     * SupervisorJob keeps one failed send from cancelling the scope for later sends. The network
     * call runs on the IO dispatcher.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    /** Fetch the current token and register it. */
    fun refresh(context: Context) {
        // Without a configured FirebaseApp, FirebaseMessaging.getInstance() throws, so refresh is
        // skipped.
        if (FirebaseApp.getApps(context).isEmpty()) return
        runCatching {
            FirebaseMessaging.getInstance().token.addOnSuccessListener { send(it) }
        }
    }

    /** Send an (re)issued token to the server — called by `refresh()` and `onNewToken()`. */
    fun send(token: String) {
        // The login check runs before launching. A token issued while logged out is not queued. It
        // reaches the server only on a later refresh() or onNewToken().
        if (!KoinJavaComponent.get<AuthRepository>(AuthRepository::class.java).loggedIn()) return
        scope.launch {
            runCatching { KoinJavaComponent.get<TorreRioApi>(TorreRioApi::class.java).registerPushToken(token) }
                .onFailure { Log.w("TorreRioPush", "couldn't send the push token: ${it.message}") }
        }
    }
}
