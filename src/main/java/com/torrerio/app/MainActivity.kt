package com.torrerio.app

import android.content.Intent
import android.os.Bundle
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.lifecycleScope
import kotlinx.coroutines.launch

import com.torrerio.app.calling.CallActivity
import com.torrerio.app.calling.CallAlerts
import com.torrerio.app.calling.CallEngine
import com.torrerio.app.calling.CallService
import com.torrerio.app.calling.PushToken
import com.torrerio.app.navigation.AppLinks
import com.torrerio.app.navigation.TorreRioApp
import com.torrerio.app.ui.components.callTapped
import com.torrerio.app.ui.edgeToEdgeLight
import com.torrerio.app.ui.uprightOnPhones
import com.torrerio.app.update.AppUpdater
import com.torrerio.app.update.UpdatePrompt
import com.torrerio.shared.repository.AuthRepository
import org.koin.android.ext.android.get

/**
 * The app's single activity: the keypad when a session is stored, sign-in otherwise. It also
 * takes the app's own deep links (SMS thread, Recents, call back) on start and while running.
 */
class MainActivity : ComponentActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        edgeToEdgeLight()
        uprightOnPhones()
        // Missed calls and voicemails feed the Calls tab badge.
        CallAlerts.load(this)
        val startKeypad = get<AuthRepository>().loggedIn()
        // Cold start with a stored session: what sign-in does on success (AuthLoginRoute).
        if (startKeypad && savedInstanceState == null) {
            CallService.start(this)
            PushToken.refresh(this)
        }
        // A recreated activity has handled its intent already.
        if (savedInstanceState == null) handleLink(intent)
        // Once per start: a newer release is offered through UpdatePrompt.
        if (savedInstanceState == null) lifecycleScope.launch { AppUpdater.check(this@MainActivity) }
        val engine = get<CallEngine>()
        setContent {
            TorreRioApp(startKeypad)
            IncomingCallLauncher(engine)
            UpdatePrompt()
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handleLink(intent)
    }

    /** Hands an [AppLinks] intent to the screen that consumes it. */
    private fun handleLink(intent: Intent?) {
        when (intent?.action) {
            AppLinks.ACTION_OPEN_SMS -> intent.getStringExtra(AppLinks.EXTRA_PEER)?.let {
                AppLinks.sms.value = AppLinks.Sms(it, intent.getStringExtra(AppLinks.EXTRA_LINE))
            }
            AppLinks.ACTION_RECENTS -> AppLinks.recents.value = AppLinks.Recents(
                intent.getIntExtra(AppLinks.EXTRA_FILTER, 0),
                intent.getStringExtra(AppLinks.EXTRA_PLAY),
            )
            AppLinks.ACTION_CALL_BACK -> intent.getStringExtra(AppLinks.EXTRA_NUMBER)?.let { callTapped(this, it) }
        }
    }
}

/** Shows the incoming-call Activity whenever the call engine enters the incoming phase.
 *  Renders nothing. */
@Composable
internal fun IncomingCallLauncher(engine: CallEngine) {
    // A null state counts as not incoming, so nothing is shown before the engine publishes a call.
    val state by engine.ui.collectAsStateWithLifecycle()
    val context = LocalContext.current
    val incoming = state?.phase == CallEngine.Phase.INCOMING
    val id = state?.id
    // Keyed on both, so a new call id relaunches the screen even while the phase stays INCOMING.
    LaunchedEffect(id, incoming) {
        if (incoming) CallActivity.show(context)
    }
}
