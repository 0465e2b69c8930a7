/*
 * Shows the email code step: state from AuthFlowViewModel fills the address, the code field and
 * the resend countdown, and every edit goes back through the view model. When the state carries a
 * development code it is shown with a one-tap fill. Verify passes onVerified to the view model,
 * and resend links call resendOtp.
 */
package com.torrerio.app.feature.auth

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.torrerio.app.feature.onboarding.ui.BackButton
import com.torrerio.app.feature.onboarding.ui.LinkLine
import com.torrerio.app.feature.onboarding.ui.OnboardingPage
import com.torrerio.app.feature.onboarding.ui.ProgressDots
import com.torrerio.app.feature.onboarding.ui.VBrand
import com.torrerio.app.feature.onboarding.ui.VButton
import com.torrerio.app.feature.onboarding.ui.VSub
import com.torrerio.app.feature.onboarding.ui.VTitle
import com.torrerio.app.ui.tr

/** Email code after sign-up: six digits, resend after the countdown; step 2 of 4. */
@Composable
fun OtpScreen(
    viewModel: AuthFlowViewModel,
    onBack: () -> Unit,
    onVerified: () -> Unit,
) {
    val s by viewModel.state.collectAsStateWithLifecycle()
    OnboardingPage {
        BackButton(onBack)
        // Index 1 of the onboarding dots; sign-up passes 0 and the profile screen 2.
        ProgressDots(filled = 1, current = 1)
        VTitle(tr("otp_title"))
        // The address comes from the view model, as entered on sign-up.
        VSub("${tr("otp_sent_to")} ${s.email}")
        // The server hands a code only in a development setup; then it can be filled in with one tap.
        if (s.devOtp.isNotBlank()) {
            Row(verticalAlignment = Alignment.CenterVertically) {
                // Shows the code itself next to its label; the tap to fill is the link beside it.
                Text("${tr("otp_demo_label")} ${s.devOtp}", color = VBrand.g700, fontSize = 13.sp)
                Spacer(Modifier.width(8.dp))
                Text(
                    tr("otp_autofill"),
                    Modifier.clickable(onClick = viewModel::autoFillOtp),
                    color = VBrand.blue,
                    fontSize = 13.sp,
                    fontWeight = FontWeight.SemiBold,
                )
            }
        }
        // The value lives in the view model; any limit on length or digits is left to setOtp.
        // NumberPassword brings up the number pad.
        OutlinedTextField(
            value = s.otp,
            onValueChange = viewModel::setOtp,
            modifier = Modifier.fillMaxWidth(),
            textStyle = TextStyle(fontSize = 28.sp, letterSpacing = 8.sp, textAlign = TextAlign.Center),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.NumberPassword),
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
        )
        // While otpSeconds is above zero the link shows the countdown padded to two digits, e.g. 5
        // reads "05" and 12 reads "12"; at 0 it reads resend. resendOtp is bound in both cases;
        // the countdown only changes the label here.
        LinkLine(
            tr("otp_didnt_receive"),
            if (s.otpSeconds > 0) tr("otp_resend_in").replace("{sec}", s.otpSeconds.toString().padStart(2, '0'))
            else tr("otp_resend_code"),
            viewModel::resendOtp,
        )
        // onVerified is handed to the view model, so navigation follows a successful check.
        VButton(tr("otp_verify_cta"), { viewModel.verifyOtp(onVerified) }, loading = s.loading)
    }
    // Composed outside the page so it draws over the form; consumeToast clears the message once
    // shown.
    ToastHost(s.toast, viewModel::consumeToast)
}
