/*
 * Builds the edit-contact screen from the entry's id, name, number and favorite arguments, using a
 * ContactFormViewModel resolved from the current ViewModelStoreOwner. Back pops one entry, and the
 * second exit pops two.
 */
package com.torrerio.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.torrerio.app.feature.contactdetail.ContactFormViewModel
import com.torrerio.app.feature.contactdetail.EditContactScreen
import org.koin.compose.viewmodel.koinViewModel

internal fun EditContactDestination(
    navController: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit {
    return { be ->
        val id = be.arguments?.getString("id").orEmpty()
        // An absent argument becomes an empty string, so any field that was not supplied starts
        // blank.
        val name = be.arguments?.getString("name").orEmpty()
        val number = be.arguments?.getString("number").orEmpty()
        val isFavourite = be.arguments?.getBoolean("favorite") ?: false
        // Throws IllegalStateException with this message if no owner is in composition.
        val owner = checkNotNull(LocalViewModelStoreOwner.current) {
            "No ViewModelStoreOwner was provided via LocalViewModelStoreOwner"
        }
        val contactFormViewModel: ContactFormViewModel = koinViewModel(viewModelStoreOwner = owner)
        // The two pops in onBackTwice run in order on the same controller, and each one removes
        // whatever entry is on top at that moment.
        EditContactScreen(
            vm = contactFormViewModel,
            contactId = id,
            initialName = name,
            initialPhone = number,
            favorite = isFavourite,
            onBack = { navController.popBackStack() },
            onBackTwice = { navController.popBackStack(); navController.popBackStack() },    // back to detail AND out of it
        )
    }
}
