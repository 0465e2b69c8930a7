package com.torrerio.app.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.torrerio.app.feature.messages.MessagesScreen
import com.torrerio.app.feature.messages.SmsComingSoon
import com.torrerio.app.feature.messages.SmsGate

/**
 * SMS tab: SmsGate shows either the coming-soon preview or the messages inbox.
 * [tabTo] switches the bottom tab to the given route.
 */
@Composable
fun SmsGateDestination(navController: NavHostController, tabTo: (String) -> Unit) {
    // Keypad is reached by switching the bottom tab through tabTo, not by pushing a route the way
    // settings is.
    SmsGate(
        onOpenKeypad = { tabTo("keypad") },
        preview = { SmsComingSoon(onSettings = { navController.navigate("settings") }) },
    ) {
        // This trailing content is the inbox that SmsGate shows in place of the preview.
        MessagesScreen(
            onOpenConversation = { number, displayName, line ->
                navController.navigate(Routes.conversation(number, displayName, line))
            },
            onNewMessage = { navController.navigate(Routes.newMessage()) },
            onSettings = { navController.navigate("settings") },
        )
    }
}
