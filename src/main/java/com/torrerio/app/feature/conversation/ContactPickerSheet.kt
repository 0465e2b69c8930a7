/*
 * Draws the body of the New-message picker: a header, a two-segment tab switch and one LazyColumn
 * whose rows depend on the tab, on the permission flag and on how far the phone list has loaded.
 * The caller owns all the mutable inputs. This code only writes tab and showNew, and only reads
 * allowed and phone, so the caller must update those after the permission result and the
 * address-book load. Every row is a ContactLine whose tap passes the raw number to onPick through
 * ContactPickerPickAction. Phone rows also get a trailing ContactPickerItemBody, which can save
 * the contact through the view model.
 */
package com.torrerio.app.feature.conversation

import android.Manifest
import androidx.activity.compose.ManagedActivityResultLauncher
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torrerio.app.ui.components.Lite
import com.torrerio.app.ui.components.LiteLoading
import com.torrerio.app.ui.components.LiteSegmented
import com.torrerio.app.ui.tr

/**
 * Body of the New-message contact picker: tab 0 lists the saved TorreRio contacts (plus a
 * "New contact" action), tab 1 the phone's address book once READ_CONTACTS is granted, each
 * row marked "Added" or offering "Add". Tapping a row picks its number.
 * [already] holds the last-10-digit keys of the saved contacts.
 */
@Composable
internal fun ContactPickerSheet(
    list: List<Pair<String, String>>,
    onPick: (String) -> Unit,
    already: Set<String>,
    model: ConversationViewModel,
    tab: MutableIntState,
    showNew: MutableState<Boolean>,
    allowed: MutableState<Boolean>,
    permLauncher: ManagedActivityResultLauncher<String, Boolean>,
    phone: MutableState<List<Pair<String, String>>?>,
) {
    // Saved contacts by name; identical entries are shown once so the row keys stay unique.
    val saved = remember(list) { list.distinct().sortedWith(ContactPickerNameComparator()) }
    Column(Modifier.fillMaxWidth()) {
        Text(
            tr("sms_pick_contact"),
            Modifier.align(Alignment.CenterHorizontally).padding(bottom = 8.dp),
            color = Lite.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
        )
        // Choosing a segment writes its index into tab, which recomposes the list below. Index 0
        // is the saved-contacts tab, and any other value falls through to the phone branches.
        LiteSegmented(
            listOf(tr("sms_tab_torrerio"), tr("sms_tab_phone")),
            tab.intValue,
            { tab.intValue = it },
            Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
        )
        LazyColumn(Modifier.fillMaxWidth()) {
            // The New contact row is always first on tab 0, even when there are no saved contacts.
            if (tab.intValue == 0) {
                item {
                    // Tapping only sets showNew to true. The caller decides what that opens.
                    Row(
                        Modifier.fillMaxWidth().clickable { showNew.value = true }
                            .padding(horizontal = 20.dp, vertical = 14.dp),
                        verticalAlignment = Alignment.CenterVertically,
                    ) {
                        Icon(Icons.Filled.Add, null, Modifier.size(22.dp), tint = Lite.blue)
                        Spacer(Modifier.width(12.dp))
                        Text(tr("sms_new_contact"), color = Lite.blue, fontSize = 16.sp)
                    }
                }
                // Each key joins number and name as "number|name". Exact duplicate pairs were
                // removed by distinct() above, so two saved entries that share a number but differ
                // in name still get different keys.
                if (saved.isEmpty()) item { NewMessageNoTorrerioContacts() }
                else items(
                    saved.size,
                    ContactPickerKeyLookup({ "${it.second}|${it.first}" }, saved),
                    ContactPickerContentTypeLookup(ContactPickerNullContentType, saved),
                ) { i ->
                    val (name, rawAddr) = saved[i]
                    // Saved rows pass null for the trailing content and pick the stored number
                    // exactly as saved.
                    ContactLine(name, rawAddr, null, ContactPickerPickAction(onPick, rawAddr))
                }
            } else if (!allowed.value) {
                // Without the permission, tab 1 shows an explanation and a request button instead
                // of a list.
                item { Note(tr("sms_phone_perm")) }
                item {
                    // The result of the READ_CONTACTS request goes to the callback permLauncher
                    // was built with, not to this composable.
                    TextButton(
                        onClick = { permLauncher.launch(Manifest.permission.READ_CONTACTS) },
                        modifier = Modifier.padding(horizontal = 8.dp),
                    ) { NewMessagePhonePermButton() }
                }
            } else {
                // A null list is shown as loading, an empty one gets the no-contacts message, and
                // anything else is listed.
                val p = phone.value
                // Phone rows are keyed by the raw number alone and, unlike the saved list, are not
                // deduplicated here, so each number should appear only once in phone.
                if (p == null) item { LiteLoading(Modifier.height(120.dp)) }
                else if (p.isEmpty()) item { NewMessageNoPhoneContacts() }
                else items(
                    p.size,
                    ContactPickerKeyLookup({ it.second }, p),
                    ContactPickerContentTypeLookup(ContactPickerNullContentType, p),
                ) { i ->
                    val (name, rawAddr) = p[i]
                    // Membership is keyed by the last 10 digits of the number.
                    val isTorreRio = rawAddr.filter { it.isDigit() }.takeLast(10) in already
                    // For isTorreRio, "+1 (555) 010-2233" filters to "15550102233", and
                    // takeLast(10) gives "5550102233". The row shows Added only if that key is in
                    // already.
                    ContactLine(
                        name, rawAddr,
                        { ContactPickerItemBody(isTorreRio, model, name, rawAddr) },
                        ContactPickerPickAction(onPick, rawAddr),
                    )
                }
            }
        }
    }
}

/** Row tap of the picker: picks [rawAddr]. */
internal class ContactPickerPickAction(
    private val onPick: (String) -> Unit,
    private val rawAddr: String,
) : () -> Unit {
    /**
     * Passes the row's raw address to onPick unchanged, without any digit filtering.
     */
    override fun invoke() = onPick(rawAddr)
}

/** Trailing part of a phone-contact row: "Added" when saved, else an Add action that saves it. */
@Composable
internal fun ContactPickerItemBody(isTorreRio: Boolean, vm: ConversationViewModel, name: String, rawAddr: String) {
    // isTorreRio arrives already computed by the caller from the last 10 digits. It is not checked
    // again here.
    if (isTorreRio) {
        Text(tr("sms_in_torrerio"), color = Lite.muted, fontSize = 14.sp)
    } else {
        // The completion passed to addContact is empty, so nothing here reacts to the save. The
        // row turns into Added only once the caller's already set includes the new number's key.
        TextButton(onClick = { vm.addContact(name, rawAddr) {} }) { NewMessageAddToTorrerioButton() }
    }
}
