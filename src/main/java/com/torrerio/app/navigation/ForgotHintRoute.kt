package com.torrerio.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.torrerio.app.feature.auth.ForgotHintScreen

/**
 * Forgot-hint composable destination.
 *
 * Thin wrapper over [ForgotHintScreen] that wires back navigation.
 */
internal class ForgotHintRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Popping returns to the entry beneath on the back stack. No result is handed back to that
        // screen.
        ForgotHintScreen(onBack = { navController.popBackStack() })
    }
}
