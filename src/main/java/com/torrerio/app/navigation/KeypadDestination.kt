package com.torrerio.app.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.torrerio.app.feature.dialer.KeypadScreen

@Composable
fun KeypadDestination(navController: NavHostController) {
    // Settings is the only place this screen navigates to.
    KeypadScreen(onSettings = { navController.navigate("settings") })
}
