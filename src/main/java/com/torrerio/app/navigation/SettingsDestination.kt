/*
 * Hosts the settings screen as a navigation destination and maps each of its callbacks to a
 * navigation call on the held controller. Nearly every callback pushes a route, some by literal
 * string and some through Routes. Signing out resets the stack to login the same way profile
 * logout does.
 */
package com.torrerio.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.torrerio.app.feature.settings.SettingsScreen

class SettingsDestination(private val navController: NavHostController) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
            // Voice settings is reached through Routes.voiceSettings with null passed for both of
            // its arguments.
            SettingsScreen(
                onSignOut = {
                    navController.navigate("login") {
                        // Clears the stack inclusively before pushing login, so back cannot return
                        // to settings or any earlier signed-in screen.
                        popUpTo(0) { inclusive = true }
                        // Keeps a second login copy from stacking when login is already on top.
                        launchSingleTop = true
                    }
                },
                onRingtone = { navController.navigate("ringtone") },
                onE911 = { navController.navigate("e911") },
                onPrivacy = { navController.navigate("privacy") },
                onTerms = { navController.navigate("terms") },
                onLegal = { navController.navigate("legal_notices") },
                onLanguage = { navController.navigate("language") },
                onTimeZone = { navController.navigate("time_zone") },
                onUsage = { navController.navigate("usage") },
                onHelp = { navController.navigate(Routes.HELP) },
                onAbout = { navController.navigate(Routes.ABOUT) },
                onShare = { navController.navigate(Routes.SHARE) },
                onProfile = { navController.navigate(Routes.PROFILE) },
                onNumbers = { navController.navigate(Routes.NUMBERS) },
                onVoiceSettings = { navController.navigate(Routes.voiceSettings(null, null)) },
                onIntlCredit = { navController.navigate(Routes.INTL_CREDIT) },
                onBlocked = { navController.navigate(Routes.BLOCKED) },
            )
    }
}
