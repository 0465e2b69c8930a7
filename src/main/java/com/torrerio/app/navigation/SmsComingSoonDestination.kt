package com.torrerio.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import androidx.compose.runtime.LaunchedEffect
import com.torrerio.app.feature.messages.SmsComingSoon
import com.torrerio.app.feature.messages.SmsGate

/** SMS gate destination. Reads the optional `to` argument. */
internal class SmsComingSoonDestination(private val navController: NavHostController) {

    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // A missing arguments bundle and an absent "to" both become an empty string, so the body
        // never gets null.
        val to = entry.arguments?.getString("to").orEmpty()
        SmsGate(
            onDecline = { navController.popBackStack() },
            closed = { SmsComingSoon(onBack = { navController.popBackStack() }) },
        ) {
            // Texting is open: go on to the Messages tab.
            LaunchedEffect(to) {
                navController.navigate(Routes.MESSAGES) {
                    // Drops this gate entry, so back from Messages does not land here and push
                    // Messages again.
                    popUpTo(entry.destination.id) { inclusive = true }
                    // Keeps a second Messages entry from being stacked when Messages is
                    // already on top.
                    launchSingleTop = true
                }
            }
        }
    }
}
