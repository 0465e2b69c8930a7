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
        // Help has no forward links. Back only pops this entry off the stack.
        HelpScreen(onBack = { navController.popBackStack() })
    }
}
