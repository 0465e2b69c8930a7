package com.torrerio.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.torrerio.app.feature.auth.AuthFlowViewModel
import com.torrerio.app.feature.auth.ForgotHintScreen
import org.koin.compose.viewmodel.koinViewModel

/**
 * Forgot-hint composable destination.
 *
 * Thin wrapper over [ForgotHintScreen] that wires back navigation and, from sign-in, the reset request.
 */
internal class ForgotHintRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Popping returns to the entry beneath on the back stack. No result is handed back to that
        // screen.
        // From sign-in the reset form shares the auth view model of the "login" entry; from a
        // signed-in screen (no "login" entry) only the hint shows.
        val authEntry = runCatching { navController.getBackStackEntry("login") }.getOrNull()
        ForgotHintScreen(
            onBack = { navController.popBackStack() },
            viewModel = authEntry?.let { koinViewModel<AuthFlowViewModel>(viewModelStoreOwner = it) },
            onSent = { navController.navigate("reset_sent") },
        )
    }
}
