/*
 * Keeps the call engine online as a foreground service and rebuilds its notification whenever the
 * engine's ui or online state changes. onCreate collects both states into post and registers a
 * default-network callback that tells the engine when the default network switches. onStartCommand
 * posts the current state and asks the engine to go online. post asks for the microphone type only
 * during the talking phases; it falls back to no microphone type, and stops the service if that is
 * also refused. stop takes the engine offline before stopping the service, and onDestroy cancels
 * collection and unregisters the callback.
 */
package com.torrerio.app.calling

import android.app.Service
import android.content.Context
import android.content.Intent
import android.content.pm.ServiceInfo
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import android.os.IBinder
import android.util.Log
import androidx.core.app.ServiceCompat
import androidx.core.content.ContextCompat
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.cancel
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.launch
import org.koin.android.ext.android.inject
import org.koin.java.KoinJavaComponent

/** Foreground service that keeps the call engine online and mirrors its state in the
 *  ongoing notification; while a call is talking it also claims the microphone type. */
class CallService : Service() {

    private val engine by inject<CallEngine>()
    /**
     * Main dispatcher so post runs on the main thread; SupervisorJob keeps one failed child from
     * cancelling the scope, which lives until onDestroy.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)
    private var network: ConnectivityManager.NetworkCallback? = null

    override fun onCreate() {
        super.onCreate()
        // Every status change updates the foreground notification
        scope.launch {
            // combine emits only after both flows have a value, then again on each change of
            // either.
            combine(engine.ui, engine.online) { ui, online -> ui to online }
                .collect { (ui, online) -> post(ui, online) }
        }
        val cb = object : ConnectivityManager.NetworkCallback() {

            private var current: Network? = null

            override fun onAvailable(network: Network) {
                // The first callback only records the network, since current is still null;
                // switching from network A to B calls networkChanged once.
                val moved = current != null && current != network
                current = network
                if (moved) engine.networkChanged()
            }
        }
        getSystemService(ConnectivityManager::class.java).registerDefaultNetworkCallback(cb)
        network = cb
    }

    /** START_STICKY: if the system kills the service, it is restarted with a null intent
     *  and goes online again. */
    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        // Posting first puts the service in the foreground promptly, as start launches it with
        // startForegroundService.
        post(engine.ui.value, engine.online.value)
        engine.goOnline()
        return START_STICKY
    }

    private fun post(ui: CallEngine.Ui?, online: CallEngine.Online?) {
        val notification = CallNotifications.service(this, ui, online)
        val talking = ui != null && ui.phase in TALKING
        try {
            // The fixed id 1001 makes each call replace the same notification.
            ServiceCompat.startForeground(this, 1001, notification, types(talking))
        } catch (e: Exception) {
            Log.w(TAG, "foreground with microphone refused", e)
            runCatching {
                ServiceCompat.startForeground(this, 1001, notification, types(false))
            }.onFailure {
                Log.w(TAG, "foreground refused", it)
                stopSelf()
            }
        }
    }

    private fun types(talking: Boolean): Int {
        var type = if (Build.VERSION.SDK_INT >= 34) {
            ServiceInfo.FOREGROUND_SERVICE_TYPE_SPECIAL_USE
        } else {
            0
        }
        // For example, API 34 while talking gives special-use or microphone, API 31 while talking
        // gives microphone only, and API 29 when idle gives 0.
        if (talking && Build.VERSION.SDK_INT >= 30) type = type or ServiceInfo.FOREGROUND_SERVICE_TYPE_MICROPHONE
        return type
    }

    override fun onDestroy() {
        scope.cancel()
        network?.let { getSystemService(ConnectivityManager::class.java).unregisterNetworkCallback(it) }
        super.onDestroy()
    }

    override fun onBind(intent: Intent?): IBinder? = null

    companion object {
        private const val TAG = "TorreRioCallService"

        private val TALKING = setOf(
            CallEngine.Phase.DIALING,
            CallEngine.Phase.RINGING_OUT,
            CallEngine.Phase.CONNECTING,
            CallEngine.Phase.ACTIVE,
        )

        fun start(ctx: Context) = ContextCompat.startForegroundService(
            ctx,
            Intent(ctx, CallService::class.java),
        )

        fun stop(ctx: Context) {
            // The engine is fetched from Koin directly because the companion has no service
            // instance to inject into.
            KoinJavaComponent.get<CallEngine>(CallEngine::class.java).goOffline()
            ctx.stopService(Intent(ctx, CallService::class.java))
        }
    }
}
