package com.torrerio.app.feature.conversation

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.torrerio.app.ui.tr

/** Note in the New-message sheet when there are no phone contacts. */
@Composable
fun LazyItemScope.NewMessageNoPhoneContacts() {
    // This key is separate from the no-app-contacts note, so the two messages can differ.
    Note(tr("sms_no_phone_contacts"))
}
