/*
 * Shows the reset-sent confirmation backed by the login entry's AuthFlowViewModel. It returns to
 * login by popping the back stack rather than navigating.
 */
package com.torrerio.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.torrerio.app.feature.auth.AuthFlowViewModel
import com.torrerio.app.feature.auth.ResetSentScreen
import org.koin.compose.viewmodel.koinViewModel

/** Shares the [AuthFlowViewModel] scoped to the `login` back stack entry. */
internal fun ResetSentDestination(
    navController: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit {
    return {
        val authFlowViewModel: AuthFlowViewModel = koinViewModel<AuthFlowViewModel>(
            viewModelStoreOwner = navController.getBackStackEntry("login"),
        )
        // Popping to login with inclusive false removes every entry above it and leaves login,
        // with its shared view model, on top.
        ResetSentScreen(
            viewModel = authFlowViewModel,
            onBackToLogin = { navController.popBackStack("login", inclusive = false) },
        )
    }
}
