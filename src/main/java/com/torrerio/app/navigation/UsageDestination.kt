/*
 * Hosts the usage screen; its back action pops the current entry off the navigation back stack.
 */
package com.torrerio.app.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.torrerio.app.feature.settings.UsageScreen

@Composable
fun UsageDestination(navController: NavHostController) {
    UsageScreen(onBack = { navController.popBackStack() })
}
