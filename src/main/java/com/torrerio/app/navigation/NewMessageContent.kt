/*
 * Hosts the new-message screen with an injected conversation view model and the call engine's
 * group lines. The recipient is passed on only when non-blank, and a send replaces this screen
 * with the conversation for the chosen number and line.
 */
package com.torrerio.app.navigation

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.navigation.NavHostController
import com.torrerio.app.calling.CallEngine
import com.torrerio.app.feature.conversation.ConversationViewModel
import com.torrerio.app.feature.conversation.NewMessageScreen
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel

@Composable
internal fun NewMessageContent(to: String, navController: NavHostController) {
    val callEngine: CallEngine = koinInject()
    // A change in group lines recomposes this and can change the preselected line.
    val groupLines by callEngine.groupLines.collectAsStateWithLifecycle()

    val conversationViewModel: ConversationViewModel = koinViewModel()
    NewMessageScreen(
        vm = conversationViewModel,
        initialTo = to.takeIf { it.isNotBlank() },
        // Preselect the default group line, if there is one.
        currentLine = groupLines.firstOrNull { it.isDefault }?.e164,
        onBack = { navController.popBackStack() },
        onSent = { number, line ->
            navController.navigate(Routes.conversation(number, line = line)) {
                // Removing the new-message entry itself means back from the conversation skips the
                // compose screen.
                popUpTo("new_message?to={to}") { inclusive = true }
            }
        },
    )
}
