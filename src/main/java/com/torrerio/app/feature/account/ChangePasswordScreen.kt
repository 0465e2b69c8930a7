/*
 * Renders a change-password form whose three field values live only in this composable and go to
 * the view model, as typed, when the update button is pressed. The model drives feedback: its
 * toast state is shown through AccountToast, and its done flag triggers a return to the previous
 * screen after a short pause. The ghost button leaves through onForgotPassword and ignores the
 * fields.
 */
package com.torrerio.app.feature.account

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.torrerio.app.feature.onboarding.ui.BackButton
import com.torrerio.app.feature.onboarding.ui.VBrand
import com.torrerio.app.feature.onboarding.ui.VButton
import com.torrerio.app.feature.onboarding.ui.VButtonStyle
import com.torrerio.app.feature.onboarding.ui.VField
import com.torrerio.app.feature.onboarding.ui.VSub
import com.torrerio.app.feature.onboarding.ui.VTitle
import com.torrerio.app.ui.tr
import kotlinx.coroutines.delay
import org.koin.compose.viewmodel.koinViewModel

@Composable
fun ChangePasswordScreen(
    onBack: () -> Unit,
    onForgotPassword: () -> Unit,
    model: ChangePasswordViewModel = koinViewModel(),
) {
    // Both flows are collected with lifecycle awareness, so collection pauses while the screen is
    // below the started state.
    val toast by model.toast.collectAsStateWithLifecycle()
    val done by model.done.collectAsStateWithLifecycle()
    // Field text is held with remember, so it lasts only while this composable stays in
    // composition and is not kept by the model.
    var current by remember { mutableStateOf("") }
    var newPw by remember { mutableStateOf("") }
    var confirm by remember { mutableStateOf("") }

    // The callback lets AccountToast tell the model to clear the current toast once it has been
    // shown.
    AccountToast(toast) { model.consumeToast() }

    // Keyed on done, so the effect restarts whenever done changes; if done flips back to false
    // within the 1200 ms, the running coroutine is cancelled and onBack is not called.
    LaunchedEffect(done) {
        if (done) {
            delay(1200)
            onBack()
        }
    }

    // Background comes before the status-bar padding, so white fills the area behind the status
    // bar, and scroll comes before padding, so the padding scrolls with the content.
    Column(
        Modifier
            .fillMaxSize()
            .background(Color.White)
            .statusBar()
            .verticalScroll(rememberScrollState())
            .padding(start = 18.dp, end = 18.dp, bottom = 30.dp),
    ) {
        BackButton(onBack)
        Spacer(Modifier.height(14.dp))
        VTitle(tr("change_password"))
        Spacer(Modifier.height(6.dp))
        VSub(tr("account_cp_sub"))
        Spacer(Modifier.height(20.dp))

        VField(
            label = tr("account_current_password"),
            value = current,
            onValueChange = { current = it },
            placeholder = tr("account_current_password_ph"),
            isPassword = true,
        )
        Spacer(Modifier.height(13.dp))
        VField(
            label = tr("account_new_password"),
            value = newPw,
            onValueChange = { newPw = it },
            placeholder = tr("account_new_password_ph"),
            isPassword = true,
        )
        Spacer(Modifier.height(13.dp))
        VField(
            label = tr("account_confirm_new_password"),
            value = confirm,
            onValueChange = { confirm = it },
            placeholder = tr("account_confirm_new_password_ph"),
            isPassword = true,
        )
        Spacer(Modifier.height(16.dp))

        // The requirements box is text only; nothing here checks the new password against it.
        Column(
            Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(VBrand.soft)
                .padding(horizontal = 14.dp, vertical = 12.dp),
        ) {
            Text(
                tr("account_pw_requirements"),
                color = VBrand.navy,
                fontSize = 12.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                tr("account_pw_requirements_list"),
                color = VBrand.g600,
                fontSize = 12.sp,
                lineHeight = 20.sp,
            )
        }

        Spacer(Modifier.height(16.dp))
        // The screen does no checking of its own, so mismatched or empty strings still reach
        // submit unchanged.
        VButton(tr("account_update_password"), onClick = { model.submit(current, newPw, confirm) })
        Spacer(Modifier.height(10.dp))
        // The ghost style marks this as the secondary action, and it leaves without reading the
        // entered values.
        VButton(tr("account_send_reset_email"), onClick = onForgotPassword, style = VButtonStyle.Ghost)
    }
}

// Keeps content clear of the system status bar.
private fun Modifier.statusBar(): Modifier = statusBarsPadding()
