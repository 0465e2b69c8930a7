/*
 * Chooses between a plain hint and the reset form by whether a view model is passed. With one, the
 * email field and send button are bound to AuthFlowViewModel state and the submit passes onSent
 * along to the view model, so navigation waits for the request. The back button and ghost button
 * both call onBack in either mode.
 */
package com.torrerio.app.feature.auth

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.text.input.KeyboardType
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.torrerio.app.feature.onboarding.ui.BackButton
import com.torrerio.app.feature.onboarding.ui.OnboardingPage
import com.torrerio.app.feature.onboarding.ui.VButton
import com.torrerio.app.feature.onboarding.ui.VButtonStyle
import com.torrerio.app.feature.onboarding.ui.VField
import com.torrerio.app.feature.onboarding.ui.VSub
import com.torrerio.app.feature.onboarding.ui.VTitle
import com.torrerio.app.ui.tr

/**
 * Forgot password: the hint alone, or when opened from sign-in (a [viewModel] is given) the reset
 * form that asks the server for a reset email, then [onSent].
 */
@Composable
fun ForgotHintScreen(
    onBack: () -> Unit,
    viewModel: AuthFlowViewModel? = null,
    onSent: () -> Unit = {},
) {
    OnboardingPage {
        BackButton(onBack)
        if (viewModel != null) {
            // State is collected only in the form branch, so the hint-only screen needs no view
            // model.
            val s by viewModel.state.collectAsStateWithLifecycle()
            VTitle(tr("reset_title"))
            VSub(tr("reset_sub"))
            VField(tr("email_address"), s.forgotEmail, viewModel::setForgotEmail, tr("you_example_email"), keyboardType = KeyboardType.Email)
            // onSent goes to the view model, which decides when to call it.
            VButton(tr("send_reset_link"), { viewModel.submitForgotPassword(onSent) }, loading = s.loading)
            // Inside the page here, unlike the other auth screens.
            ToastHost(s.toast, viewModel::consumeToast)
        } else {
            VTitle(tr("forgot_hint_title"))
            VSub(tr("forgot_hint_body"))
        }
        VButton(tr("forgot_hint_back"), onBack, style = VButtonStyle.Ghost)
    }
}
