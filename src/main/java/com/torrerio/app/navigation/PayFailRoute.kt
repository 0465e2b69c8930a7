/*
 * Adapts the payment-failure screen to navigation and reuses the purchase ViewModel held by the
 * "choose" entry.
 */
package com.torrerio.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.torrerio.app.feature.purchase.PayFailScreen
import com.torrerio.app.feature.purchase.PurchaseViewModel
import org.koin.androidx.compose.koinViewModel

/** Charge failed: Try again → back to checkout, Cancel → pop one screen, Help does nothing. */
class PayFailRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // As in checkout, this throws unless "choose" is on the back stack.
        val parent = navController.getBackStackEntry("choose")
        val vm = koinViewModel<PurchaseViewModel>(viewModelStoreOwner = parent)
        // Try again pops down to the existing "checkout" entry and keeps it (inclusive = false),
        // so checkout comes back with its state; Cancel pops only this screen.
        PayFailScreen(
            vm = vm,
            onTryAgain = { navController.popBackStack("checkout", inclusive = false) },
            onCancel = { navController.popBackStack() },
            onHelp = { },
        )
    }
}
