package com.torrerio.app

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.torrerio.app.calling.CallActivity
import com.torrerio.app.calling.CallEngine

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
