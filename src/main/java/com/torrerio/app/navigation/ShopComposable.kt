/*
 * Shows the number catalog and pushes checkout once the screen reports a purchase, leaving this
 * shop entry on the stack below it.
 */
package com.torrerio.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.torrerio.app.feature.purchase.PurchaseViewModel
import com.torrerio.app.feature.purchase.ShopScreen
import org.koin.compose.viewmodel.koinViewModel

/** Number catalog -> checkout. The view model is shared with the "choose" entry. */
internal class ShopComposable(private val navController: NavHostController) {
    @Composable
    operator fun AnimatedContentScope.invoke(backStackEntry: NavBackStackEntry) {
        // As on the plans screen, the "choose" entry must already be on the back stack or this
        // lookup throws.
        val entry = navController.getBackStackEntry(Routes.CHOOSE)
        // Returns the same instance the plans screen gets, since both use that entry as the store
        // owner.
        val vm = koinViewModel<PurchaseViewModel>(viewModelStoreOwner = entry)
        ShopScreen(
            vm = vm,
            onBack = { navController.popBackStack() },
            onPurchased = { navController.navigate(Routes.CHECKOUT) },
        )
    }
}
