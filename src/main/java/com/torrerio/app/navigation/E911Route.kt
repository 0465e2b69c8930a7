/*
 * Shows E911Screen for a navigation destination and maps its back, terms and privacy callbacks
 * onto the shared NavHostController.
 */
package com.torrerio.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.torrerio.app.feature.legal.E911Screen

internal class E911Route(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        animatedVisibilityScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // Terms and privacy push entries by route string, so each string must match a registered
        // route; back pops the current entry.
        E911Screen(
            onBack = { navController.popBackStack() },
            onTerms = { navController.navigate("terms") },
            onPrivacy = { navController.navigate("privacy") },
        )
    }
}
