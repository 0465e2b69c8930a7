package com.torrerio.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.platform.LocalContext
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.torrerio.app.calling.CallService
import com.torrerio.app.calling.PushToken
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
        val ctx = LocalContext.current
        SuccessScreen(
            vm = vm,
            onGoHome = {
                // Signed in with a number now: start the call service and register the push token, as sign-in does.
                CallService.start(ctx)
                PushToken.refresh(ctx)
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
