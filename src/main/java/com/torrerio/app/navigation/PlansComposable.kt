/*
 * Shows the plan picker and sends the user on to the number shop or straight to checkout,
 * depending on the flag the screen reports.
 */
package com.torrerio.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.torrerio.app.feature.purchase.PlansScreen
import com.torrerio.app.feature.purchase.PurchaseViewModel
import org.koin.compose.viewmodel.koinViewModel

/** Plans picker -> shop or checkout. The view model is shared with the "choose" entry. */
internal class PlansComposable(private val navController: NavHostController) {
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        // The "choose" entry must already be on the back stack below this one, otherwise
        // getBackStackEntry throws IllegalArgumentException.
        val entry = navController.getBackStackEntry(Routes.CHOOSE)
        // Using that entry as store owner gives this screen the same PurchaseViewModel instance
        // the shop screen gets, living until that entry is popped.
        val vm = koinViewModel<PurchaseViewModel>(viewModelStoreOwner = entry)
        PlansScreen(
            vm = vm,
            onBack = { navController.popBackStack() },
            onContinue = { underPlan ->
                navController.navigate(if (underPlan) Routes.SHOP else Routes.CHECKOUT)
            },
        )
    }
}
