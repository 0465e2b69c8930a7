/*
 * Shows a yes/no PaxDialog whose dismiss label is the translated "cancel" text, so callers pass
 * only the title, the message, the confirm label and the two callbacks.
 */
package com.torrerio.app.feature.contactdetail

import androidx.compose.runtime.Composable
import com.torrerio.app.ui.components.DialogText
import com.torrerio.app.ui.components.PaxDialog
import com.torrerio.app.ui.tr

/** Destructive yes/no question: [message] under [title], [confirmText] or Cancel. */
@Composable
internal fun ConfirmDialog(
    title: String,
    message: String,
    confirmText: String,
    onConfirm: () -> Unit,
    onDismiss: () -> Unit,
) {
    PaxDialog(
        title = title,
        onDismiss = onDismiss,
        confirmText = confirmText,
        onConfirm = onConfirm,
        dismissText = tr("cancel"),
        true,
    ) {
        // The message is the dialog's only body content, drawn through DialogText.
        DialogText(message)
    }
}
