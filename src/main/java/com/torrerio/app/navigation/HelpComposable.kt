package com.torrerio.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.torrerio.app.feature.legal.HelpScreen

/** In-app help & support. */
internal class HelpComposable(private val navController: NavHostController) {
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        // Back pops this entry; the support rows push their screens above Help.
        HelpScreen(
            onBack = { navController.popBackStack() },
            onContactSupport = { navController.navigate(Routes.CONTACT_SUPPORT) },
            onLeaveMessage = { navController.navigate(Routes.LIVE_CHAT) },
        )
    }
}
