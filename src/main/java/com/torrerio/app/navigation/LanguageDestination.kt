/*
 * Hosts the language screen; its back action pops the current entry off the navigation back stack.
 */
package com.torrerio.app.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.torrerio.app.feature.settings.LanguageScreen

@Composable
fun LanguageDestination(navController: NavHostController) {
    LanguageScreen(onBack = { navController.popBackStack() })
}
