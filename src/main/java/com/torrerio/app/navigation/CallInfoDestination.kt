/*
 * Shows call info for a number from the back-stack arguments and maps its callbacks to navigation:
 * back pops, while contact creation and messaging push routes for that same number, with a blank
 * name sent as null.
 */
package com.torrerio.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.torrerio.app.feature.contactdetail.CallInfoScreen

@Composable
internal fun AnimatedContentScope.CallInfoDestination(
    backStackEntry: NavBackStackEntry,
    navController: NavHostController,
) {
    // A missing argument bundle or number key becomes an empty string.
    val number = backStackEntry.arguments?.getString("number").orEmpty()
    CallInfoScreen(
        number = number,
        onBack = { navController.popBackStack() },
        onCreateContact = { navController.navigate(Routes.addContact(number)) },
        onMessage = { name ->
            navController.navigate(
                Routes.conversation(number, name = name.takeIf { it.isNotBlank() }),
            )
        },
    )
}
