/*
 * Confirms that a reset email went out, naming the address from AuthFlowViewModel state. The ghost
 * button asks the view model to send the email again, while the main button only calls
 * onBackToLogin. The toast shows the view model's messages.
 */
package com.torrerio.app.feature.auth

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.torrerio.app.feature.onboarding.ui.OnboardingPage
import com.torrerio.app.feature.onboarding.ui.VBrand
import com.torrerio.app.feature.onboarding.ui.VButton
import com.torrerio.app.feature.onboarding.ui.VButtonStyle
import com.torrerio.app.feature.onboarding.ui.VSub
import com.torrerio.app.feature.onboarding.ui.VTitle
import com.torrerio.app.ui.tr

/** "Check your email" after a reset request; the email can be sent again. */
@Composable
fun ResetSentScreen(
    viewModel: AuthFlowViewModel,
    onBackToLogin: () -> Unit,
) {
    val s by viewModel.state.collectAsStateWithLifecycle()
    OnboardingPage {
        VTitle(tr("check_email_title"))
        VSub(tr("reset_code_sent_to"))
        // A blank stored address, e.g. an empty string, shows the translated fallback instead of
        // an empty line.
        Text(s.resetSentEmail.ifBlank { tr("your_email_fallback") }, color = VBrand.g900, fontSize = 15.sp, fontWeight = FontWeight.Bold)
        Text(tr("no_email_q"), color = VBrand.g700, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
        VSub(tr("no_email_tips"))
        // Unlike the other buttons, no loading flag is passed.
        VButton(tr("resend_email"), viewModel::resendResetEmail, style = VButtonStyle.Ghost)
        VButton(tr("back_to_sign_in"), onBackToLogin)
    }
    // consumeToast clears the message once shown.
    ToastHost(s.toast, viewModel::consumeToast)
}
