/*
 * Shows the profile-completion step and, once the profile is created, pushes the "choose" route on
 * top of it.
 */
package com.torrerio.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.torrerio.app.feature.auth.AuthFlowViewModel
import com.torrerio.app.feature.auth.CompleteProfileScreen
import org.koin.compose.viewmodel.koinViewModel

/** Complete profile destination; shares the auth view model scoped to the "login" entry. */
internal class CompleteProfileDestination(private val navController: NavHostController) {

    /**
     * Builds the view model lookup and the screen on each composition of this entry.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Scoping to the "login" entry yields the same instance that entry's screen holds;
        // getBackStackEntry throws IllegalArgumentException when "login" is not on the back stack,
        // so this route must sit above it.
        val authVM: AuthFlowViewModel = koinViewModel(
            viewModelStoreOwner = navController.getBackStackEntry("login"),
        )
        // onCreated does not pop, so this screen stays below "choose".
        CompleteProfileScreen(
            viewModel = authVM,
            onCreated = { navController.navigate("choose") },
        )
    }
}
