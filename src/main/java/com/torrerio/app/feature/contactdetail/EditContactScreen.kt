/*
 * Seeds a contact form with the given name and phone, keeps the edited values in local state and
 * sends them to vm.update on Done. The delete row flips a flag that shows ConfirmDialog, and
 * confirming calls vm.delete for contactId. Events from vm.events go with both back callbacks to
 * HandleFormEvents.
 */
package com.torrerio.app.feature.contactdetail

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.torrerio.app.ui.components.Lite
import com.torrerio.app.ui.components.prettyNumber
import com.torrerio.app.ui.tr

/**
 * Form for editing an existing contact, with an option to delete it after confirmation.
 */
@Composable
fun EditContactScreen(
    vm: ContactFormViewModel,
    contactId: String,
    initialName: String,
    initialPhone: String,
    favorite: Boolean,
    onBack: () -> Unit,
    onBackTwice: () -> Unit,
) {
    val context = LocalContext.current
    // Lifecycle-aware collection, so events only updates while the screen is at least started.
    val events by vm.events.collectAsStateWithLifecycle()
    var name by rememberSaveable { mutableStateOf(initialName) }
    // rememberSaveable keeps typed text across configuration changes and seeds it only once, so
    // later changes to initialName or initialPhone are ignored; the phone starts in prettyNumber
    // form.
    var phone by rememberSaveable { mutableStateOf(prettyNumber(initialPhone)) }
    // Plain remember, so an open dialog is not restored after a configuration change.
    var showDelete by remember { mutableStateOf(false) }

    HandleFormEvents(events, context, vm, onBack, onBackTwice)

    // Done passes an empty string as the third update argument and forwards favorite unchanged.
    LiteContactForm(
        title = tr("ec_title"),
        name = name,
        onName = { name = it },
        phone = phone,
        onPhone = { phone = it },
        onCancel = onBack,
        onDone = { vm.update(contactId, name, "", phone, favorite) },
        content = {
            Box(
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 50.dp)
                    .clip(RoundedCornerShape(12.dp))
                    .background(Color.White)
                    .clickable { showDelete = true },
                contentAlignment = Alignment.Center,
            ) {
                Text(tr("ec_delete_contact"), color = Lite.red, fontSize = 16.sp)
            }
        },
    )

    // Confirm clears the flag before delete, so the dialog closes at once.
    if (showDelete) {
        ConfirmDialog(
            title = tr("ec_delete_contact"),
            message = tr("ec_delete_msg"),
            confirmText = tr("delete"),
            onConfirm = { showDelete = false; vm.delete(contactId) },
            onDismiss = { showDelete = false },
        )
    }
}
