/*
 * Shows the profile screen as a navigation destination and turns each of its callbacks into a
 * navigation call on the held controller. Most callbacks push a route, some by literal string and
 * some through Routes. Logging out instead resets the stack to login.
 */
package com.torrerio.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.torrerio.app.feature.profile.ProfileScreen

class ProfileDestination(private val navController: NavHostController) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
            ProfileScreen(
                onTwoFactor = { navController.navigate("two_fa") },
                onChangePassword = { navController.navigate("change_password") },
                onLoginActivity = { navController.navigate("login_activity") },
                onPrivacy = { navController.navigate("privacy") },
                onTerms = { navController.navigate("terms") },
                onEditProfile = { navController.navigate(Routes.EDIT_PROFILE) },
                onUpgrade = { navController.navigate(Routes.UPGRADE) },
                onBilling = { navController.navigate(Routes.BILLING) },
                onLoggedOut = {
                    navController.navigate("login") {
                        // Pops the back stack inclusively before pushing login, so pressing back
                        // from login does not return to the signed-in screens.
                        popUpTo(0) { inclusive = true }
                        // If login is already on top, launchSingleTop reuses it instead of
                        // stacking a second copy.
                        launchSingleTop = true
                    }
                },
            )
    }
}
