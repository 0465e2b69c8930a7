/*
 * Hosts the contacts screen and maps its add, open and message callbacks to routes built by
 * Routes, so each action becomes a navigation call.
 */
package com.torrerio.app.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.torrerio.app.feature.contacts.ContactsScreen

@Composable
fun ContactsDestination(navController: NavHostController) {
    ContactsScreen(
        onAdd = { navController.navigate(Routes.addContact()) },
        onOpen = { c ->
            navController.navigate(Routes.contactDetail(c.id, c.name, c.number, c.favorite))
        },
        onMessage = { number, displayName ->
            navController.navigate(Routes.conversation(number, displayName))
        },
    )
}
