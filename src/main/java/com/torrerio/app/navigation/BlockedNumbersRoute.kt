/*
 * Renders the blocked numbers screen for a back-stack entry; the animation scope and entry
 * parameters are accepted but never read.
 */
package com.torrerio.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.torrerio.app.feature.blocked.BlockedNumbersScreen

/**
 * Blocked numbers composable destination.
 *
 * Thin wrapper over [BlockedNumbersScreen] that wires back navigation.
 */
internal class BlockedNumbersRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Back pops the controller's top entry, returning to the destination beneath it.
        BlockedNumbersScreen(
            onBack = { navController.popBackStack() },
        )
    }
}
