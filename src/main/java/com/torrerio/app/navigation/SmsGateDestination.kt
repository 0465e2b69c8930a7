/*
 * Wraps SMS screens in SmsGate, passing it a decline action, a closed fallback and the real
 * content. The tab overload puts the messages inbox behind the gate and sends thread and compose
 * actions to routes built by Routes. The entry overload reads number, name and line from the back
 * stack arguments and shows the conversation. Declining switches to the keypad tab in the first
 * case and goes back in the second.
 */
package com.torrerio.app.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavHostController
import com.torrerio.app.feature.messages.MessagesScreen
import com.torrerio.app.feature.messages.SmsComingSoon
import com.torrerio.app.feature.messages.SmsGate
import androidx.navigation.NavBackStackEntry
import com.torrerio.app.feature.conversation.ConversationScreen
import com.torrerio.app.feature.conversation.ConversationViewModel
import org.koin.compose.viewmodel.koinViewModel

/**
 * SMS tab: SmsGate shows either the coming-soon preview or the messages inbox.
 * [tabTo] switches the bottom tab to the given route.
 */
@Composable
fun SmsGateDestination(navController: NavHostController, tabTo: (String) -> Unit) {
    SmsGate(
        onDecline = { tabTo("keypad") },
        closed = { SmsComingSoon(onClose = { navController.navigate("settings") }) },
    ) {
        MessagesScreen(
            onOpenThread = { number, displayName, line ->
                navController.navigate(Routes.conversation(number, displayName, line))
            },
            onCompose = { navController.navigate(Routes.newMessage()) },
        )
    }
}

/**
 * Conversation thread wrapped in [SmsGate], with [SmsComingSoon] as the
 * fallback content.
 */
@Composable
internal fun SmsGateDestination(
    entry: NavBackStackEntry,
    onBack: () -> Unit,
) {
    // Missing arguments become empty strings, so the conversation screen gets non-null text.
    val number = entry.arguments?.getString("number").orEmpty()
    val contactName = entry.arguments?.getString("name").orEmpty()
    // A blank line is passed on as null below, so an empty value never reaches ConversationScreen.
    val line = entry.arguments?.getString("line").orEmpty()

    SmsGate(
        onDecline = onBack,
        closed = { SmsComingSoon(onBack = onBack) },
        content = {
            val viewModel: ConversationViewModel = koinViewModel()
            ConversationScreen(
                viewModel = viewModel,
                recipientNumber = number,
                contactName = contactName,
                line = line.takeIf { it.isNotBlank() },
                onBack = onBack,
            )
        },
    )
}
