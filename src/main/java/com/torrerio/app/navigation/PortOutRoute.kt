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
 * passed on as null. Back pops the back stack; contact support opens the support screen.
 */
internal class PortOutRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // A missing bundle, a missing key or a whitespace-only value all become null.
        PortOutScreen(
            leaseId = entry.arguments?.getString("leaseId")?.takeIf { it.isNotBlank() },
            number = entry.arguments?.getString("number")?.takeIf { it.isNotBlank() },
            onBack = { navController.popBackStack() },
            onContactSupport = { navController.navigate(Routes.CONTACT_SUPPORT) },
        )
    }
}
