package com.torrerio.app.feature.conversation

import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import com.torrerio.app.ui.components.DialogText
import com.torrerio.app.ui.tr

/** Body text of the delete confirmation dialog. */
@Composable
fun ColumnScope.ConversationDeleteDialogText() {
    // The wording comes from the sms_delete_text_msg key, not from this file.
    DialogText(tr("sms_delete_text_msg"))
}
