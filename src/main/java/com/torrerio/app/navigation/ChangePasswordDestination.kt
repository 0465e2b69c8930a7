/*
 * Shows the change-password screen and routes its two exits through the shared controller: back
 * pops this entry, and forgot pushes the "forgot" route.
 */
package com.torrerio.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.torrerio.app.feature.account.ChangePasswordScreen

/** Change password destination; "forgot" leads to the password reset flow. */
internal class ChangePasswordDestination(private val navController: NavHostController) {

    /**
     * Called like a composable function, with the scope and entry of the current route.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Because navigate pushes "forgot" without popping, this screen stays underneath, so back
        // from the reset flow lands here again.
        ChangePasswordScreen(
            onBack = { navController.popBackStack() },
            onForgotPassword = { navController.navigate("forgot") },
        )
    }
}
