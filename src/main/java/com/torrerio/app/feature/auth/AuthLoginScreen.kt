/*
 * Shows the sign-in form bound to AuthFlowViewModel state: each field edit goes to a view-model
 * setter and the button asks the view model to log in, navigating through onHome only on success.
 * The line and group picker and the toast are driven by the same state, while the sign-out reason
 * comes from the shared SessionEvents flow rather than the view model. Forgot password, sign-up,
 * terms and privacy only hand off to the callbacks.
 */
package com.torrerio.app.feature.auth

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.material3.IconButton
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.torrerio.app.feature.onboarding.ui.LinkLine
import com.torrerio.app.feature.onboarding.ui.OnboardingPage
import com.torrerio.app.feature.onboarding.ui.VBrand
import com.torrerio.app.feature.onboarding.ui.VButton
import com.torrerio.app.feature.onboarding.ui.VField
import com.torrerio.app.feature.onboarding.ui.VSub
import com.torrerio.app.feature.onboarding.ui.VTitle
import com.torrerio.app.ui.components.LegalAgreementText
import com.torrerio.app.ui.components.LinePickerDialog
import com.torrerio.app.ui.components.SignedOutDialog
import com.torrerio.app.ui.tr
import com.torrerio.shared.session.SessionEvents

/**
 * Sign-in with account and password. When the server leaves no line or group current, the picker
 * opens over the form; a session the server ended shows its reason once, until acknowledged.
 */
@Composable
fun AuthLoginScreen(
    vm: AuthFlowViewModel,
    onBack: () -> Unit,
    onHome: () -> Unit,
    onForgot: () -> Unit,
    onTerms: () -> Unit,
    onPrivacy: () -> Unit,
    onSignup: () -> Unit,
) {
    val s by vm.state.collectAsStateWithLifecycle()
    // Comes from the process-wide SessionEvents rather than the view model, so the dialog also
    // appears when the sign-out happened elsewhere in the app.
    val ended by SessionEvents.ended.collectAsStateWithLifecycle()
    // Local reveal toggle; plain remember, so it resets to hidden when the screen leaves
    // composition or the activity is recreated.
    val showPass = remember { mutableStateOf(false) }
    OnboardingPage {
        Spacer(Modifier.height(24.dp))
        VTitle(tr("login_title"))
        VSub(tr("login_sub"))
        // The field shows the view model's value and writes every keystroke back through its
        // setter, so the typed text lives in the view model's state.
        VField(
            label = tr("login_account"),
            value = s.loginEmail,
            onValueChange = vm::setLoginEmail,
            placeholder = tr("login_account_ph"),
            keyboardType = KeyboardType.Email,
        )
        // Masking only changes how the text is drawn; the stored password is the same either way.
        VField(
            label = tr("password"),
            value = s.loginPassword,
            onValueChange = vm::setLoginPassword,
            placeholder = tr("login_pass_ph"),
            keyboardType = KeyboardType.Password,
            visualTransformation = if (showPass.value) VisualTransformation.None else PasswordVisualTransformation(),
            trailingIcon = { IconButton({ showPass.value = !showPass.value }) { AuthLoginPasswordToggleIcon(showPass) } },
        )
        Text(
            tr("forgot_password"),
            Modifier.clickable(onClick = onForgot),
            color = VBrand.blue,
            fontSize = 13.sp,
            fontWeight = FontWeight.SemiBold,
        )
        // onHome is handed to the view model so navigation waits for the login result; loading
        // comes from the same state.
        VButton(tr("sign_in_cta"), { vm.login(onHome) }, loading = s.loading)
        LinkLine(tr("new_to_torrerio"), tr("create_account_link"), onSignup)
        // Takes the string key rather than translated text, and links terms and privacy to the two
        // callbacks.
        LegalAgreementText("login_legal", onTerms, onPrivacy)
    }
    // Always composed; what it shows depends on pickLines, pickGroups and picking. Both pick
    // callbacks pass onHome, so sign-in finishes only after a choice, and dismissing cancels the
    // pick.
    LinePickerDialog(
        lines = s.pickLines,
        busy = s.picking,
        onPick = { vm.pickLine(it, onHome) },
        onDismiss = vm::cancelPick,
        groups = s.pickGroups,
        onPickGroup = { vm.pickGroup(it, onHome) },
    )
    // Nothing shows while ended is null; the dialog stays up until consume() clears the shared
    // event, so it appears once per sign-out.
    ended?.let { code -> SignedOutDialog(code) { SessionEvents.consume() } }
    // Composed outside the page so it can draw over the form; consumeToast clears the message
    // after it shows.
    ToastHost(s.toast, vm::consumeToast)
}
