/*
 * Shows the OTP screen with the AuthFlowViewModel owned by the login entry, so it sees the same
 * instance the login screen used. A successful verification navigates forward to complete_profile.
 */
package com.torrerio.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.torrerio.app.feature.auth.AuthFlowViewModel
import com.torrerio.app.feature.auth.OtpScreen
import org.koin.compose.viewmodel.koinViewModel

/** Shares the [AuthFlowViewModel] scoped to the `login` back stack entry. */
internal fun OtpDestination(
    navController: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit {
    return {
        // getBackStackEntry throws IllegalArgumentException when no login entry is on the back
        // stack, so this route must be reached with login still beneath it.
        val authFlowViewModel: AuthFlowViewModel = koinViewModel<AuthFlowViewModel>(
            viewModelStoreOwner = navController.getBackStackEntry("login"),
        )
        OtpScreen(
            viewModel = authFlowViewModel,
            onBack = { navController.popBackStack() },
            onVerified = { navController.navigate("complete_profile") },
        )
    }
}
