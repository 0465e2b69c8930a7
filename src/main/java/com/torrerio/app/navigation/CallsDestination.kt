/*
 * Hosts the calls screen and turns a tapped call's number and time into navigation to the call
 * info route.
 */
package com.torrerio.app.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.torrerio.app.feature.dialer.CallsScreen

@Composable
fun CallsDestination(navController: NavHostController) {
    CallsScreen(
        onOpenCall = { number, at ->
            navController.navigate(Routes.callInfo(number, at))
        },
    )
}
