/*
 * Hosts the voicemails screen as a destination, turning each open-call request into navigation to
 * call info.
 */
package com.torrerio.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController

import com.torrerio.app.feature.voicemail.VoicemailsScreen

internal class VoicemailsRoute(private val navController: NavHostController) {
    /**
     * Neither parameter is read; each opened call pushes a new entry above this one on the back
     * stack.
     */
    @Composable
    operator fun invoke(animatedContentScope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Call info builds its route through Routes.callInfo from partner and source.
        VoicemailsScreen(
            onOpenCall = { partner, source -> navController.navigate(Routes.callInfo(partner, source)) },
        )
    }
}
