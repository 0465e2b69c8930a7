package com.torrerio.app

import android.app.Application
import android.content.pm.ApplicationInfo

import com.torrerio.app.calling.NetworkLabel
import com.torrerio.app.di.appModule
import com.torrerio.app.ui.components.latinKey
import com.torrerio.shared.di.initKoin
import com.torrerio.shared.platform.ClientInfo
import com.torrerio.shared.repository.AuthRepository
import com.torrerio.shared.repository.ContactsRepository
import com.torrerio.shared.repository.MessageRepository
import com.torrerio.shared.repository.NumberRepository
import com.torrerio.shared.repository.VoiceRepository

import io.sentry.android.core.SentryAndroid

import org.koin.core.annotation.KoinInternalApi
import org.koin.core.context.loadKoinModules
import org.koin.java.KoinJavaComponent

class TorreRioApplication : Application() {
    @OptIn(KoinInternalApi::class)
    override fun onCreate() {
        super.onCreate()
        // Runs before Koin setup, so crashes during that setup are reported.
        startSentry()
        // Warm up the latinKey lookup on a background thread so later lookups don't pay the
        // first-call cost on the UI thread.
        Thread { latinKey("联系人") }.apply { isDaemon = true; start() }
        // One root Koin tree for manual resolution.
        initKoin(applicationContext)
        // Requires the Koin instance started by initKoin on the line above.
        loadKoinModules(appModule)
        // Cold-start cache read, off the main thread: when logged in, read the messages/voice/numbers/
        // contacts caches and warm latinKey for every cached contact name. Failures are ignored.
        Thread {
            // Any failure here, including a missing Koin definition, is swallowed and leaves the
            // caches cold.
            runCatching {
                val koin = KoinJavaComponent.getKoin()
                // Skips all cache reads when logged out.
                if (koin.scopeRegistry.rootScope.get<AuthRepository>().loggedIn()) {
                    koin.scopeRegistry.rootScope.get<MessageRepository>().cached()
                    koin.scopeRegistry.rootScope.get<VoiceRepository>().cachedHistory()
                    koin.scopeRegistry.rootScope.get<NumberRepository>().cachedMyNumbers()
                    koin.scopeRegistry.rootScope.get<ContactsRepository>().cachedList()
                        ?.forEach { latinKey(it.name) }
                }
            }
        }.apply { isDaemon = true; start() }
        // Give the shared client a way to read the current network label (the shared module can't
        // read platform connectivity itself).
        ClientInfo.network = { NetworkLabel.of(this) }
        NetworkLabel.watch(this)
    }

    /**
     * Crash reporting to Sentry, tagged `store:site`. The environment follows the app's own
     * debuggable flag: "debug" in a debuggable build, "production" otherwise.
     */
    private fun startSentry() {
        // Infix `and` binds tighter than `!=`, so this reads (flags and FLAG_DEBUGGABLE) != 0.
        val debug = applicationInfo.flags and ApplicationInfo.FLAG_DEBUGGABLE != 0
        SentryAndroid.init(this) { options ->
            options.dsn = "https://YOUR_SENTRY_KEY@sentry.example/YOUR_PROJECT_ID"
            options.environment = if (debug) "debug" else "production"
            options.setTag("store", Store.NAME)
            // No user PII, screenshots or view hierarchy are attached to events.
            options.isSendDefaultPii = false
            options.isAttachScreenshot = false
            options.isAttachViewHierarchy = false
            // About one transaction in five is traced; 0.0 would turn tracing off.
            options.tracesSampleRate = 0.2
        }
    }
}
