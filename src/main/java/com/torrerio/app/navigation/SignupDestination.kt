/*
 * Shows the signup screen as a navigation destination that shares its auth flow view model with
 * the login entry below it. Back pops one entry and continue pushes otp. The login callback pops
 * back to the existing login entry instead of pushing a new one.
 */
package com.torrerio.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.torrerio.app.feature.auth.AuthFlowViewModel
import com.torrerio.app.feature.auth.SignupScreen
import org.koin.compose.viewmodel.koinViewModel

class SignupDestination(private val navController: NavHostController) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
            // The auth flow view model is scoped to the login entry so it is shared with the login screen.
            val authEntry = navController.getBackStackEntry("login")
            // getBackStackEntry throws if login is not on the back stack, so this destination must
            // be reached from login.
            val authFlowViewModel = koinViewModel<AuthFlowViewModel>(viewModelStoreOwner = authEntry)
            // Because the view model belongs to the login entry, its state outlives signup and is
            // cleared only when login leaves the stack.
            SignupScreen(
                viewModel = authFlowViewModel,
                onBack = { navController.popBackStack() },
                onContinue = { navController.navigate("otp") },
                onLogin = { navController.popBackStack("login", inclusive = false) },
                onTerms = { navController.navigate("terms") },
                onPrivacy = { navController.navigate("privacy") },
            )
    }
}
