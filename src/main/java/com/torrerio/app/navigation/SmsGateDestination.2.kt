package com.torrerio.app.navigation

import androidx.compose.runtime.Composable
import androidx.navigation.NavBackStackEntry
import com.torrerio.app.feature.conversation.ConversationScreen
import com.torrerio.app.feature.conversation.ConversationViewModel
import com.torrerio.app.feature.messages.SmsComingSoon
import com.torrerio.app.feature.messages.SmsGate
import org.koin.compose.viewmodel.koinViewModel

/**
 * Conversation thread wrapped in [SmsGate], with [SmsComingSoon] as the
 * fallback content.
 */
@Composable
internal fun SmsGateDestination(
    entry: NavBackStackEntry,
    onBack: () -> Unit,
) {
    // Missing arguments become empty strings rather than null.
    val number = entry.arguments?.getString("number").orEmpty()
    val contactName = entry.arguments?.getString("name").orEmpty()
    val line = entry.arguments?.getString("line").orEmpty()

    // The view model is requested inside the conversation slot, so it is only resolved when
    // SmsGate composes that slot.
    SmsGate(
        onBack = onBack,
        comingSoon = { SmsComingSoon(onBack = onBack) },
        conversation = {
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
