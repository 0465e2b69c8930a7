package com.torrerio.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.torrerio.app.feature.purchase.PurchaseViewModel
import com.torrerio.app.feature.purchase.SuccessScreen
import org.koin.androidx.compose.koinViewModel

/** Purchase confirmed: the first action returns home with the whole back stack cleared; the second does nothing. */
class SuccessRoute(private val navController: NavHostController) {
    @Composable
    operator fun invoke(scope: AnimatedContentScope, entry: NavBackStackEntry) {
        // Needs "choose" on the back stack for the shared ViewModel, as in checkout. Looked up once:
        // "Go to Home" clears the stack while this screen still composes on its way out.
        val parent = remember(entry) { navController.getBackStackEntry("choose") }
        val vm = koinViewModel<PurchaseViewModel>(viewModelStoreOwner = parent)
        SuccessScreen(
            vm = vm,
            onCall = {
                navController.navigate("home") {
                    // popUpTo(0) inclusive empties the stack, removing "choose" and its ViewModel;
                    // launchSingleTop keeps repeated taps from stacking two homes.
                    popUpTo(0) { inclusive = true }; launchSingleTop = true
                }
            },
            onDone = { },
        )
    }
}
