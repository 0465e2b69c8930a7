package com.torrerio.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.torrerio.app.feature.messages.SmsGate

/** SMS gate destination. Reads the optional `to` argument. */
internal class SmsComingSoonDestination(private val navController: NavHostController) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A missing arguments bundle and an absent "to" both become an empty string, so the body
        // never gets null.
        val to = entry.arguments?.getString("to").orEmpty()
        SmsGate(
            onBack = { navController.popBackStack() },
            header = {
                SmsComingSoonHeader(
                    onBack = { navController.popBackStack() },
                )
            },
            body = {
                SmsComingSoonBody(
                    to = to,
                    onMessages = {
                        navController.navigate(DashboardRoutes.MESSAGES) {
                            // Keeps a second Messages entry from being stacked when Messages is
                            // already on top.
                            launchSingleTop = true
                        }
                    },
                )
            },
        )
    }
}
