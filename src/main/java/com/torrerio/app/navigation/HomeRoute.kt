/*
 * Adapts the home screen to navigation; it needs no ViewModel and sends both actions through tabTo
 * with a route name.
 */
package com.torrerio.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.torrerio.app.feature.home.HomeScreen

/** Post-login root; the dial and messages actions switch to the matching tab. */
class HomeRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Any change to how these actions switch tabs belongs in tabTo, not here.
        HomeScreen(
            onDial = { tabTo(navController, "keypad") },
            onMessages = { tabTo(navController, "messages") },
        )
    }
}
