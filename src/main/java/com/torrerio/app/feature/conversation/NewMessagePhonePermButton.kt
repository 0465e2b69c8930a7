package com.torrerio.app.feature.conversation

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.text.font.FontWeight
import com.torrerio.app.ui.components.Lite
import com.torrerio.app.ui.tr

/** Label of the phone permission button in the New-message sheet. */
@Composable
fun RowScope.NewMessagePhonePermButton() {
    // This draws only the label; the click action and button shape belong to whichever row-scoped
    // caller hosts it.
    Text(
        tr("sms_phone_perm_btn"), color = Lite.blue,
        fontWeight = FontWeight.SemiBold,
    )
}
