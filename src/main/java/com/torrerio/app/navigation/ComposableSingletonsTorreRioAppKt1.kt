package com.torrerio.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.torrerio.app.feature.numbers.NumbersScreen

/** Content of the numbers destination. */
internal fun numbersDestination(navController: NavHostController): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
    {
        NumbersScreen(
            onPortIn = { navController.navigate(Routes.PORT_IN) },
            onBilling = { navController.navigate(Routes.BILLING) },
            onVoiceSettings = { navController.navigate(Routes.voiceSettings(it.leaseId, it.display)) },
            onCallForwarding = { navController.navigate(Routes.callFwd(it.leaseId)) },
            onPortOut = { navController.navigate(Routes.portOut(it.leaseId, it.display)) },
        )
    }
