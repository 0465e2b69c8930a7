/*
 * Renders the About screen in a navigation destination and turns each of its link callbacks into a
 * call on the held controller; Back pops this entry, every other action pushes its route above
 * About.
 */
package com.torrerio.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.torrerio.app.feature.legal.AboutScreen

/** About / legal info. */
internal class AboutComposable(private val navController: NavHostController) {
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        AboutScreen(
            onBack = { navController.popBackStack() },
            onRate = { navController.navigate(Routes.RATE) },
            on911 = { navController.navigate(Routes.E911) },
            onPrivacy = { navController.navigate(Routes.PRIVACY) },
            onTerms = { navController.navigate(Routes.TERMS) },
            onLegalNotices = { navController.navigate(Routes.LEGAL_NOTICES) },
        )
    }
}
