package com.torrerio.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.torrerio.app.feature.numbers.NumbersScreen

/** Content of the numbers destination. */
internal val numbersDestination: @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit =
    {
        NumbersScreen()
    }
