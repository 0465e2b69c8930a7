package com.torrerio.app.feature.contactdetail

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.platform.LocalContext
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.torrerio.app.ui.components.prettyNumber
import com.torrerio.app.ui.tr

/**
 * Form for adding a new contact, optionally prefilled with [number]. Save hands the name and
 * phone to [ContactFormViewModel.add]; form events are handled by [HandleFormEvents].
 */
@Composable
fun AddContactScreen(
    model: ContactFormViewModel,
    number: String? = null,
    onBack: () -> Unit,
) {
    val context = LocalContext.current
    // Events are collected only while the lifecycle is at least started; the latest value is
    // handed over on each recomposition.
    HandleFormEvents(model.events.collectAsStateWithLifecycle().value, context, model, onBack)

    // rememberSaveable keeps typed text across configuration changes.
    var name by rememberSaveable { mutableStateOf("") }
    // The phone field starts out with the given number, formatted for display.
    var phone by rememberSaveable { mutableStateOf(number?.let(::prettyNumber) ?: "") }

    // Save passes an empty third argument and false alongside name and phone.
    LiteContactForm(
        title = tr("ac_title"),
        name = name,
        onName = { name = it },
        phone = phone,
        onPhone = { phone = it },
        onCancel = onBack,
        onDone = { model.add(name, "", phone, false) },
    )
}
