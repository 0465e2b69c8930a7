/*
 * Shows a read-only list of recent sign-in sessions from the view model's state flow. A header row
 * with a back button and title sits above a card, and the card's body depends on the state.
 * Loading, a failed load and an empty list each show one centred message row. A loaded list shows
 * one row per session, with dividers between rows.
 */
package com.torrerio.app.feature.account

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Devices
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.koin.androidx.compose.koinViewModel
import com.torrerio.app.feature.onboarding.ui.BackButton
import com.torrerio.app.feature.onboarding.ui.VBrand
import com.torrerio.app.ui.tr

/**
 * Login activity: a list of recent sign-in sessions (device, IP, last-active,
 * current marker). Read-only; driven by [LoginActivityViewModel].
 */
@Composable
fun LoginActivityScreen(onBack: () -> Unit, model: LoginActivityViewModel = koinViewModel()) {
    // The state is collected only while the lifecycle is at least STARTED, and each new emission
    // recomposes the screen.
    val state by model.state.collectAsStateWithLifecycle()
    Column(
        Modifier
            .fillMaxSize()
            .background(VBrand.g50)
            .statusBarsPadding(),
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(start = 18.dp, top = 14.dp, end = 18.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            BackButton(onBack)
            Spacer(Modifier.size(8.dp))
            Text(tr("account_login_activity"), color = VBrand.g900, fontSize = 17.sp, fontWeight = FontWeight.Bold)
        }

        Column(Modifier.padding(horizontal = 16.dp, vertical = 8.dp)) {
            PfCardA(title = tr("account_recent_sessions")) {
                // The state is bound to a local value because a delegated property can't be
                // smart-cast inside the when branches. In the Error branch, a blank message shows
                // only the localized text, and a message "timeout" appends " — timeout".
                when (val s = state) {
                    is LoginActivityViewModel.State.Loading -> EmptyRow(tr("account_loading_sessions"))
                    is LoginActivityViewModel.State.Error ->
                        EmptyRow(tr("account_sessions_load_failed") + (s.message.takeIf { it.isNotBlank() }?.let { " — $it" }.orEmpty()))
                    is LoginActivityViewModel.State.Loaded -> if (s.sessions.isEmpty()) {
                        EmptyRow(tr("account_no_sessions"))
                    } else {
                        // A divider comes before every row except the first, so three sessions get
                        // two dividers.
                        s.sessions.forEachIndexed { i, session ->
                            if (i > 0) PfDivider()
                            PfRowA(
                                title = session.device,
                                icon = { Icon(Icons.Outlined.Devices, contentDescription = null) },
                                iconBg = VBrand.soft,
                                sub = listOf(session.ip, session.lastActive)
                                    .filter { it.isNotBlank() }
                                    .joinToString(" · ") + if (session.current) " · ${tr("account_this_device")}" else "",
                                tail = PfTail.None,
                            )
                        }
                    }
                }
            }
        }
    }
}

/**
 * Shared by the loading, error and empty-list cases, so all three status messages look the same.
 */
@Composable
private fun EmptyRow(text: String) {
    Box(Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 20.dp), contentAlignment = Alignment.Center) {
        Text(text, color = VBrand.g400, fontSize = 12.sp, textAlign = TextAlign.Center)
    }
}
