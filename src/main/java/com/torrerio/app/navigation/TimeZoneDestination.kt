/*
 * Wraps the time zone screen as a navigation destination; its back callback pops the top entry,
 * returning to the previous screen.
 */
package com.torrerio.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.torrerio.app.feature.settings.TimeZoneScreen

class TimeZoneDestination(private val navController: NavHostController) {
    @Composable
    operator fun AnimatedContentScope.invoke(entry: NavBackStackEntry) {
            TimeZoneScreen(onBack = { navController.popBackStack() })
    }
}
