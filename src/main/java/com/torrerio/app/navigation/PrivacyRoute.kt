/*
 * Hosts PrivacyScreen as a navigation destination whose back callback pops the current entry from
 * the NavHostController.
 */
package com.torrerio.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.torrerio.app.feature.legal.PrivacyScreen

internal class PrivacyRoute(
    private val navController: NavHostController,
) {
    /**
     * The scope and back stack entry match a destination's content shape and are left unused.
     */
    @Composable
    operator fun invoke(
        animatedVisibilityScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        PrivacyScreen(
            onBack = { navController.popBackStack() },
        )
    }
}
