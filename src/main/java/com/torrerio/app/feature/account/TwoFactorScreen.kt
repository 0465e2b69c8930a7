/*
 * Renders the two-factor settings page from the state exposed by TwoFactorViewModel, recomposing
 * whenever its enabled or toast flows emit. The status card, the method card and the bottom button
 * all branch on the same enabled flag, so they always switch together. Turning protection on goes
 * straight to model.enable, while turning it off always passes through a local confirmation flag
 * and an AlertDialog before model.disable runs. The user's email is masked here in the composable
 * rather than in the model.
 */
package com.torrerio.app.feature.account

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.torrerio.app.feature.onboarding.ui.BackButton
import com.torrerio.app.feature.onboarding.ui.VBrand
import com.torrerio.app.feature.onboarding.ui.VButton
import com.torrerio.app.feature.onboarding.ui.VButtonStyle
import com.torrerio.app.feature.onboarding.ui.VSub
import com.torrerio.app.feature.onboarding.ui.VTitle
import com.torrerio.app.ui.tr
import org.koin.androidx.compose.koinViewModel

/** Two-factor authentication settings screen. */
@Composable
fun TwoFactorScreen(onBack: () -> Unit, model: TwoFactorViewModel = koinViewModel()) {
    // Collected with the lifecycle-aware collector, so flow updates are only gathered while the
    // screen's lifecycle is at least started.
    val enabled by model.enabled.collectAsStateWithLifecycle()
    val toast by model.toast.collectAsStateWithLifecycle()
    // Plain remember, so a pending confirmation is dropped if the composition is recreated, for
    // example on rotation.
    var showDisableConfirm by remember { mutableStateOf(false) }
    // The toast is passed in together with a callback that calls consumeToast on the model.
    AccountToast(toast) { model.consumeToast() }

    // Read again on every recomposition, not cached.
    val email = model.userEmail()
    // Show only the first character of the local part, e.g. "j****@host".
    val maskedEmail =
        if (email.contains("@") && email.indexOf("@") > 0) {
            // Only the text between the first and second "@" is kept as the host, so "a@b@c"
            // becomes "a****@b".
            val parts = email.split("@")
            "${parts[0].first()}****@${parts[1]}"
        } else "—"

    Column(
        Modifier
            .fillMaxSize().background(Color.White)
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(start = 18.dp, top = 14.dp, end = 18.dp, bottom = 30.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        BackButton(onBack)
        Spacer(Modifier.height(14.dp))
        VTitle(tr("account_2fa_title"))
        Spacer(Modifier.height(6.dp))
        VSub(tr("account_2fa_sub"))
        Spacer(Modifier.height(20.dp))

        PfCardA(title = tr("account_current_status")) {
            // Shows the same on/off value and colour logic as the email row below, so the two
            // cards stay consistent.
            PfRowA(
                icon = { TwoFaIcon(Color(0xFF27C490), Color(0xFFD9F4E5)) },
                title = tr(if (enabled) "account_2fa_is_enabled" else "account_not_enabled"),
                sub = tr(if (enabled) "account_2fa_protected" else "account_2fa_add_protect"),
                iconBg = greenSoft,
                value = tr(if (enabled) "account_on" else "account_off"),
                valueColor = if (enabled) VBrand.green else VBrand.g400,
                last = false,
            )
        }

        Spacer(Modifier.height(14.dp))
        PfCardA(title = tr("account_auth_method")) {
            PfRowA(
                icon = { TwoFaIcon(Color(0xFF5B8FF9), Color(0xFFDBE5FE)) },
                title = tr("account_email_otp"),
                sub = maskedEmail,
                value = tr(if (enabled) "account_on" else "account_off"),
                valueColor = if (enabled) VBrand.green else VBrand.g400,
                last = !enabled,
            )
            if (enabled) {
                PfRowA(
                    icon = { TwoFaIcon(Color(0xFF8A42F5), Color(0xFFEBE1FD)) },
                    title = tr("account_authenticator_app"),
                    sub = tr("account_authenticator_apps"),
                    tailContent = {
                        Switch(
                            checked = true,
                            onCheckedChange = { if (it) model.enable() else showDisableConfirm = true },
                        )
                    },
                    last = true,
                )
            }
        }

        Spacer(Modifier.height(14.dp))
        PfCardA(title = tr("account_recovery")) {
            PfRowA(
                icon = { TwoFaIcon(Color(0xFFF59E0B), Color(0xFFFDF0DE)) },
                title = tr("account_recovery_codes"),
                sub = tr("account_not_set_up"),
                tail = PfTail.Chevron,
                last = true,
            )
        }

        Spacer(Modifier.height(16.dp))
        // Disabling goes through the dialog, while enabling calls the model without a confirmation
        // step.
        if (enabled) {
            VButton(
                text = tr("account_2fa_disable_btn"),
                onClick = { showDisableConfirm = true },
                style = VButtonStyle.Ghost,
            )
        } else {
            VButton(text = tr("account_2fa_enable_btn"), onClick = model::enable)
        }
    }

    // Declared outside the scrolling Column, so the dialog is not part of the scrolled layout.
    if (showDisableConfirm) {
        AlertDialog(
            onDismissRequest = { showDisableConfirm = false },
            confirmButton = {
                TextButton(onClick = { showDisableConfirm = false; model.disable() }) {
                    Text(tr("account_2fa_disable_confirm"))
                }
            },
            dismissButton = {
                TextButton(onClick = { showDisableConfirm = false }) { Text(tr("cancel")) }
            },
            title = { Text(tr("account_2fa_disable_q")) },
            text = { Text(tr("account_2fa_disable_warning")) },
        )
    }
}

/**
 * Used as the icon background of the current-status row.
 */
private val greenSoft = Color(0xFFECFDF5)
private val amberSoft = Color(0xFFFFFBEB)
