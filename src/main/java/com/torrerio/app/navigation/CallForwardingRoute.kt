package com.torrerio.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.torrerio.app.feature.callfwd.CallForwardingScreen

/**
 * Call forwarding composable destination.
 *
 * Thin wrapper over [CallForwardingScreen]: renders the forwarding manager
 * and wires back navigation. A blank `leaseId` argument is passed on as
 * null.
 */
internal class CallForwardingRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Only leaseId is read from the arguments. If it is absent or whitespace-only, it becomes
        // null and the screen opens without a prefill.
        CallForwardingScreen(
            leaseId = entry.arguments?.getString("leaseId")?.takeIf { it.isNotBlank() },
            onBack = { navController.popBackStack() },
        )
    }
}
