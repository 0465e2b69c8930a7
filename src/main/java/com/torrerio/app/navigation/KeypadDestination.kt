package com.torrerio.app.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.torrerio.app.feature.dialer.KeypadScreen

@Composable
fun KeypadDestination(navController: NavHostController) {
    // The keypad navigates nowhere itself (Settings is a bottom-bar tab); calls open CallActivity.
    KeypadScreen()
}
