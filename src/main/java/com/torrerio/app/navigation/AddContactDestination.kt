package com.torrerio.app.navigation

import androidx.compose.animation.AnimatedContentScope
import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import androidx.navigation.NavHostController
import com.torrerio.app.feature.contactdetail.AddContactScreen
import com.torrerio.app.feature.contactdetail.ContactFormViewModel
import org.koin.compose.viewmodel.koinViewModel

/**
 * Add-contact screen with its own [ContactFormViewModel]. Reads the optional
 * `phone` argument (a blank value is passed on as null) and pops the back stack
 * on back.
 */
internal fun AddContactDestination(
    navController: NavHostController,
): @Composable AnimatedContentScope.(NavBackStackEntry) -> Unit {
    // A missing arguments bundle and a missing key both end up as null for initialPhone.
    return { be ->
        val phone = be.arguments?.getString("phone").orEmpty()
        // Scoped to this back stack entry, so the form state is dropped when the screen is popped.
        val contactFormViewModel: ContactFormViewModel = koinViewModel()
        AddContactScreen(
            model = contactFormViewModel,
            number = phone.takeIf { it.isNotBlank() },
            onBack = { navController.popBackStack() },
        )
    }
}
