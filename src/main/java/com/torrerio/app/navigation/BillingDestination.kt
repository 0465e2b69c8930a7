/*
 * Shows the billing screen for one navigation entry and sends its back action to the shared
 * controller.
 */
package com.torrerio.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.torrerio.app.feature.account.BillingScreen

/** Billing destination. */
internal class BillingDestination(private val navController: NavHostController) {

    /**
     * The operator form lets an instance be called like a composable function with the animation
     * scope and back stack entry.
     */
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Back pops the top entry, returning to whichever screen opened billing.
        BillingScreen(
            onBack = { navController.popBackStack() },
        )
    }
}
