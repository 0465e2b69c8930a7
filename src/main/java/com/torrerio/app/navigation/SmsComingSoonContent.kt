/*
 * Shows the SMS placeholder screen, whose back action just pops the navigation stack.
 */
package com.torrerio.app.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.torrerio.app.feature.messages.SmsComingSoon

@Composable
internal fun SmsComingSoonContent(navController: NavHostController) {
    SmsComingSoon(onBack = { navController.popBackStack() })
}
