/*
 * Collects the profile fields after the email code, each bound to a view-model setter so the typed
 * values stay in AuthFlowViewModel state. The button asks the view model to save the profile, and
 * onCreated is passed along so navigation happens only after the save. The toast shows the view
 * model's messages.
 */
package com.torrerio.app.feature.auth

import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.torrerio.app.feature.onboarding.ui.OnboardingPage
import com.torrerio.app.feature.onboarding.ui.ProgressDots
import com.torrerio.app.feature.onboarding.ui.VBrand
import com.torrerio.app.feature.onboarding.ui.VButton
import com.torrerio.app.feature.onboarding.ui.VField
import com.torrerio.app.feature.onboarding.ui.VSub
import com.torrerio.app.feature.onboarding.ui.VTitle
import com.torrerio.app.ui.tr

/** Profile after the email code: names, phone, address, country; step 3 of 4. */
@Composable
fun CompleteProfileScreen(
    viewModel: AuthFlowViewModel,
    onCreated: () -> Unit,
) {
    val s by viewModel.state.collectAsStateWithLifecycle()
    OnboardingPage {
        // Passing 2 as both values marks this as the third onboarding step; sign-up passes 0 and
        // the code screen 1.
        ProgressDots(filled = 2, current = 2)
        Text(tr("almost_there"), color = VBrand.blue, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        VTitle(tr("complete_profile_title"))
        VSub(tr("complete_profile_sub"))
        VField(tr("first_name"), s.firstName, viewModel::setFirstName, tr("first_name_ph"))
        VField(tr("last_name"), s.lastName, viewModel::setLastName, tr("last_name_ph"))
        VField(tr("phone_optional"), s.phone, viewModel::setPhone, tr("phone_ph"), keyboardType = KeyboardType.Phone)
        VField(tr("address"), s.address, viewModel::setAddress, tr("address_ph"))
        VField(tr("country"), s.country, viewModel::setCountry, tr("country_ph"))
        // No loading flag is passed, unlike the other onboarding buttons.
        VButton(tr("continue_to_plans"), { viewModel.saveProfile(onCreated) })
    }
    // Composed outside the page so it draws over the form; consumeToast clears the message once
    // shown.
    ToastHost(s.toast, viewModel::consumeToast)
}
