package com.torrerio.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.torrerio.app.feature.voicesettings.VoiceSettingsScreen

/**
 * Voice settings composable destination.
 *
 * Thin wrapper over VoiceSettingsScreen that wires back navigation.
 * The optional `leaseId` and `number` arguments are passed on, with blank
 * values turned into null.
 */
internal class VoiceSettingsRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(
        animatedContentScope: AnimatedContentScope,
        entry: NavBackStackEntry,
    ) {
        // Same blank-to-null rule as port-out: an absent bundle, key or whitespace-only value
        // yields null, not an empty string. There is no completion callback here.
        VoiceSettingsScreen(
            prefilledLeaseId = entry.arguments?.getString("leaseId")?.takeIf { it.isNotBlank() },
            prefilledNumber = entry.arguments?.getString("number")?.takeIf { it.isNotBlank() },
            onBack = { navController.popBackStack() },
        )
    }
}
