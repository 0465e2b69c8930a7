/*
 * Shows the upgrade screen for one navigation entry, with back handled by the shared controller.
 */
package com.torrerio.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.torrerio.app.feature.account.UpgradeScreen

/** Upgrade destination. */
internal class UpgradeDestination(private val navController: NavHostController) {

    /**
     * Called like a composable function with the scope and entry of the current route.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Back pops this entry and returns to the previous screen.
        UpgradeScreen(
            onBack = { navController.popBackStack() },
        )
    }
}
