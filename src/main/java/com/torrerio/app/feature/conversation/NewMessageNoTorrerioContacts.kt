package com.torrerio.app.feature.conversation

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.torrerio.app.ui.tr

/** Empty-state note in the New-message sheet when there are no app contacts. */
@Composable
fun LazyItemScope.NewMessageNoTorrerioContacts() {
    // This uses the same Note call as the no-phone-contacts case, with a different key.
    Note(tr("sms_no_torrerio_contacts"))
}
