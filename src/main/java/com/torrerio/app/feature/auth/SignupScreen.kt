/*
 * Sign-up form whose fields, including the terms checkbox, read from and write to
 * AuthFlowViewModel state through its setters. The create button asks the view model to sign up
 * and passes onContinue along, so moving on to the code step waits for the result. Two local flags
 * reveal the password fields independently, and the legal text and sign-in link only call back.
 */
package com.torrerio.app.feature.auth

import androidx.compose.foundation.layout.Row
import androidx.compose.material3.Checkbox
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.torrerio.app.feature.onboarding.ui.BackButton
import com.torrerio.app.feature.onboarding.ui.LinkLine
import com.torrerio.app.feature.onboarding.ui.OnboardingPage
import com.torrerio.app.feature.onboarding.ui.ProgressDots
import com.torrerio.app.feature.onboarding.ui.VBrand
import com.torrerio.app.feature.onboarding.ui.VButton
import com.torrerio.app.feature.onboarding.ui.VField
import com.torrerio.app.feature.onboarding.ui.VSub
import com.torrerio.app.feature.onboarding.ui.VTitle
import com.torrerio.app.ui.components.LegalAgreementText
import com.torrerio.app.ui.tr

/** Sign-up: email, password twice, optional referral code and the terms box; step 1 of 4. */
@Composable
fun SignupScreen(
    viewModel: AuthFlowViewModel,
    onBack: () -> Unit,
    onContinue: () -> Unit,
    onLogin: () -> Unit,
    onTerms: () -> Unit,
    onPrivacy: () -> Unit,
) {
    val s by viewModel.state.collectAsStateWithLifecycle()
    // Separate reveal flags, so each password field can be shown on its own; plain remember resets
    // both to hidden on recreation.
    val showPass = remember { mutableStateOf(false) }
    val showConf = remember { mutableStateOf(false) }
    OnboardingPage {
        BackButton(onBack)
        // Index 0 of the onboarding dots; the code screen passes 1 and the profile screen 2.
        ProgressDots(filled = 0, current = 0)
        VTitle(tr("signup_title"))
        VSub(tr("signup_sub"))
        VField(tr("email_address"), s.email, viewModel::setEmail, tr("you_example_email"), keyboardType = KeyboardType.Email)
        // Masking only changes how the text is drawn; the stored password is unchanged.
        VField(
            tr("password"), s.password, viewModel::setPassword, tr("signup_pass_ph"),
            keyboardType = KeyboardType.Password,
            visualTransformation = if (showPass.value) VisualTransformation.None else PasswordVisualTransformation(),
            trailingIcon = { IconButton({ showPass.value = !showPass.value }) { SignupPasswordToggleIcon(showPass) } },
        )
        Text(tr("signup_pass_hint"), color = VBrand.g400, fontSize = 12.sp)
        // Kept in its own state field, so checking it against the password is left to the view
        // model.
        VField(
            tr("confirm_password"), s.confirm, viewModel::setConfirm, tr("confirm_password_ph"),
            keyboardType = KeyboardType.Password,
            visualTransformation = if (showConf.value) VisualTransformation.None else PasswordVisualTransformation(),
            trailingIcon = { IconButton({ showConf.value = !showConf.value }) { SignupConfirmToggleIcon(showConf) } },
        )
        // The placeholder key serves as the label here, and no placeholder is passed.
        VField(tr("referral_code_ph"), s.referral, viewModel::setReferral)
        Row(verticalAlignment = Alignment.CenterVertically) {
            // The checkbox reflects and sets the view model's agree flag; the legal text beside it
            // links to terms and privacy.
            Checkbox(s.agree, viewModel::setAgree)
            LegalAgreementText("agree_terms", onTerms, onPrivacy)
        }
        // onContinue is handed to the view model, so navigation follows its result; loading comes
        // from the same state.
        VButton(tr("create_account_cta"), { viewModel.signup(onContinue) }, loading = s.loading)
        LinkLine(tr("already_have_account"), tr("sign_in"), onLogin)
    }
    // Composed outside the page so it draws over the form; consumeToast clears the message once
    // shown.
    ToastHost(s.toast, viewModel::consumeToast)
}
