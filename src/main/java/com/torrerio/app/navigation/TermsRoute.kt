/*
 * Hosts TermsScreen as a navigation destination and turns its back callback into a pop on the
 * NavHostController.
 */
package com.torrerio.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.torrerio.app.feature.legal.TermsScreen

internal class TermsRoute(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        animatedVisibilityScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // E911Route navigates here with the "terms" route, so back returns to that screen.
        TermsScreen(
            onBack = { navController.popBackStack() },
        )
    }
}
