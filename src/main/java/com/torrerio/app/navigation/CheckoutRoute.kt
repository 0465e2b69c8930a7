/*
 * Adapts the checkout screen to navigation by turning each of its callbacks into a navController
 * call; the route keeps no state besides the controller.
 */
package com.torrerio.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.torrerio.app.feature.purchase.CheckoutScreen
import com.torrerio.app.feature.purchase.PurchaseViewModel
import org.koin.androidx.compose.koinViewModel

/** Checkout, sharing the purchase ViewModel of the "choose" entry; success → success, failure → pay_fail. */
class CheckoutRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // getBackStackEntry throws if no "choose" entry is on the back stack, so checkout must be
        // entered with "choose" still below it.
        val parent = navController.getBackStackEntry("choose")
        // Scoping to that entry, not this one, means the ViewModel survives leaving checkout and
        // lives until "choose" is popped.
        val vm = koinViewModel<PurchaseViewModel>(viewModelStoreOwner = parent)
        CheckoutScreen(
            vm = vm,
            onBack = { navController.popBackStack() },
            onSuccess = { navController.navigate("success") },
            onFailure = { navController.navigate("pay_fail") },
            onTerms = { navController.navigate("terms") },
            onPrivacy = { navController.navigate("privacy") },
        )
    }
}
