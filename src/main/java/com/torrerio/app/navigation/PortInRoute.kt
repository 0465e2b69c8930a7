package com.torrerio.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.torrerio.app.feature.portin.PortInScreen

/**
 * Port-in composable destination.
 *
 * Thin wrapper over [PortInScreen]: renders the port-in flow and wires
 * back navigation.
 */
internal class PortInRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Back pops one entry. The Boolean that popBackStack returns is ignored, so nothing
        // happens when there is nothing left to pop.
        PortInScreen(onBack = { navController.popBackStack() })
    }
}
