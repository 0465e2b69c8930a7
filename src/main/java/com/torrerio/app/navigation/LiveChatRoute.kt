/*
 * Hosts LiveChatScreen as a navigation destination and turns its back callback into a pop on the
 * NavHostController.
 */
package com.torrerio.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.torrerio.app.feature.support.LiveChatScreen

internal class LiveChatRoute(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        animatedVisibilityScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // popBackStack returns false when nothing could be popped; that result is ignored here.
        LiveChatScreen(
            onBack = { navController.popBackStack() },
        )
    }
}
