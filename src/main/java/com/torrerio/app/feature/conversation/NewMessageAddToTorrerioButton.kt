package com.torrerio.app.feature.conversation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import com.torrerio.app.ui.components.Lite
import com.torrerio.app.ui.tr

/** Label of the add-contact action in the New-message sheet. */
@Composable
fun RowScope.NewMessageAddToTorrerioButton() {
    // This label is blue without SemiBold, unlike the phone permission label, so it reads lighter.
    Text(tr("sms_add_to_torrerio"), color = Lite.blue)
}
