package com.torrerio.app.navigation

import android.content.Context
import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.torrerio.app.calling.CallService
import com.torrerio.app.calling.PushToken
import com.torrerio.app.feature.auth.AuthFlowViewModel
import com.torrerio.app.feature.auth.AuthLoginScreen
import org.koin.androidx.compose.koinViewModel

/**
 * Sign-in. On success: start the call service, refresh the push token,
 * then go home with the auth screens cleared from the back stack.
 */
class AuthLoginRoute(
    private val navController: NavHostController,
    private val ctx: Context,
) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Scoped to this back stack entry, so the sign-in state is dropped once the login screen
        // is popped.
        val vm = koinViewModel<AuthFlowViewModel>(viewModelStoreOwner = entry)
        // On success the call service starts and the push token refreshes before the back stack
        // changes; home then replaces the auth screens.
        AuthLoginScreen(
            vm = vm,
            onBack = { navController.popBackStack() },
            onHome = {
                CallService.start(ctx)
                // Register the push token now that we're signed in.
                PushToken.refresh(ctx)
                navController.toHomeClearingAuth()
            },
            onForgot = { navController.navigate("forgot") },
            onTerms = { navController.navigate("terms") },
            onPrivacy = { navController.navigate("privacy") },
            onSignup = { navController.navigate("signup") },
        )
    }
}
