/*
 * Turns a contact-detail back stack entry into a ContactDetailScreen call. It reads the arguments,
 * resolves a ContactFormViewModel from the current ViewModelStoreOwner, and maps the screen's
 * callbacks to navigation calls.
 */
package com.torrerio.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.lifecycle.viewmodel.compose.LocalViewModelStoreOwner
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.torrerio.app.feature.contactdetail.ContactDetailScreen
import com.torrerio.app.feature.contactdetail.ContactFormViewModel
import org.koin.compose.viewmodel.koinViewModel

/**
 * Detail of a contact, built from the `id`, `name`, `number` and `favorite`
 * arguments. Edit opens the edit-contact route; message opens the conversation
 * with the given number.
 */
internal fun ContactDetailDestination(
    navController: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit {
    return { be ->
        val id = be.arguments?.getString("id").orEmpty()
        // A missing name or number argument, or a null bundle, becomes an empty string rather than
        // null.
        val name = be.arguments?.getString("name").orEmpty()
        val number = be.arguments?.getString("number").orEmpty()
        // getBoolean already gives false for a missing key; the elvis covers a null arguments
        // bundle.
        val isFavourite = be.arguments?.getBoolean("favorite") ?: false
        // Throws IllegalStateException with the message below when no owner is in composition.
        val owner = checkNotNull(LocalViewModelStoreOwner.current) {
            "No ViewModelStoreOwner was provided via LocalViewModelStoreOwner"
        }
        // The view model is kept in this owner's store, so recompositions of this entry reuse one
        // instance.
        val contactFormViewModel: ContactFormViewModel = koinViewModel(viewModelStoreOwner = owner)
        // The edit route takes the contact id from this entry's arguments; only the name, phone
        // and favourite flag come from the screen.
        ContactDetailScreen(
            formVm = contactFormViewModel,
            contactId = id,
            navName = name,
            navNumber = number,
            favorite = isFavourite,
            onBack = { navController.popBackStack() },
            onEdit = { n, p, f -> navController.navigate(Routes.editContact(id, n, p, f)) },
            onMessage = { p, n -> navController.navigate(Routes.conversation(p, n)) },
        )
    }
}
