package com.torrerio.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.torrerio.app.feature.portout.PortOutScreen

/**
 * Port-out composable destination.
 *
 * Reads the optional `leaseId` and `number` arguments; blank values are
 * passed on as null. Both back and completion pop the back stack.
 */
internal class PortOutRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Back and completion both pop, so finishing returns to whichever screen opened the flow.
        // A missing bundle, a missing key or a whitespace-only value all become null.
        PortOutScreen(
            prefilledLeaseId = entry.arguments?.getString("leaseId")?.takeIf { it.isNotBlank() },
            prefilledNumber = entry.arguments?.getString("number")?.takeIf { it.isNotBlank() },
            onBack = { navController.popBackStack() },
            onDone = { navController.popBackStack() },
        )
    }
}
