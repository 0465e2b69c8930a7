/*
 * Shows the international credit screen for a back-stack entry, passing it a single back callback;
 * neither invoke parameter is read.
 */
package com.torrerio.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.torrerio.app.feature.intlcredit.IntlCreditScreen

/**
 * International credit composable destination.
 *
 * Thin wrapper over [IntlCreditScreen] that wires back navigation.
 */
internal class IntlCreditRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Back pops the controller's top entry, so the screen underneath reappears.
        IntlCreditScreen(onBack = { navController.popBackStack() })
    }
}
