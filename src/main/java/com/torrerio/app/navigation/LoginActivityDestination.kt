/*
 * Shows the login-activity screen for one navigation entry, with back handled by the shared
 * controller.
 */
package com.torrerio.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.torrerio.app.feature.account.LoginActivityScreen

/** Login activity destination. */
internal class LoginActivityDestination(private val navController: NavHostController) {

    /**
     * Called like a composable function with the scope and entry of the current route.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Back pops this entry, returning to the screen that opened this list.
        LoginActivityScreen(
            onBack = { navController.popBackStack() },
        )
    }
}
