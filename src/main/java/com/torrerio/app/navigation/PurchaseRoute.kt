/*
 * Builds the purchase destination: ChooseScreen gets a PurchaseViewModel from Koin, close pops
 * back and plans navigates to the plans route.
 */
package com.torrerio.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.torrerio.app.feature.purchase.ChooseScreen
import com.torrerio.app.feature.purchase.PurchaseViewModel
import org.koin.androidx.compose.koinViewModel

internal class PurchaseRoute(
    private val navController: NavHostController,
) {
    @Composable
    operator fun invoke(
        animatedVisibilityScope: AnimatedContentScope,
        backStackEntry: NavBackStackEntry,
    ) {
        // Scoped to backStackEntry, the view model lives as long as this entry and is cleared once
        // the entry leaves the back stack.
        val model = koinViewModel<PurchaseViewModel>(viewModelStoreOwner = backStackEntry)
        ChooseScreen(
            model = model,
            onClose = { navController.popBackStack() },
            onPlans = { navController.navigate("plans") },
            onNumberPicked = {},
        )
    }
}
