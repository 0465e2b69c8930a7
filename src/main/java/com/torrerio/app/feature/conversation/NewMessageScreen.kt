/*
 * Builds the new-message screen on top of ConversationViewModel. It collects the contacts, pending
 * toast, available send lines and chosen sender from the view model, while the recipient text and
 * draft stay in local Compose state. Typing in the To field, tapping a filtered contact or picking
 * from the bottom-sheet picker all write the same `to` value, which is also the filter query.
 * Sending records the trimmed recipient in pendingTo and calls vm.send. When the view model later
 * raises the "toast_message_sent" key, the toast effect reports that recipient and vm.lastSentFrom
 * through onSent. The picker also reads the device address book through phoneContacts off the main
 * thread, and it can add a contact through NewContactDialog and vm.addContact.
 */
package com.torrerio.app.feature.conversation

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.provider.ContactsContract
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Add
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.KeyboardArrowDown
import androidx.compose.material3.BottomSheetDefaults
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.ModalBottomSheet
import androidx.compose.material3.Text
import androidx.compose.material3.rememberModalBottomSheetState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.core.content.ContextCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.torrerio.app.ui.components.Hairline
import com.torrerio.app.ui.components.Lite
import com.torrerio.app.ui.components.LiteAvatar
import com.torrerio.app.ui.components.PaxDialog
import com.torrerio.app.ui.components.PaxToast
import com.torrerio.app.ui.components.avatarText
import com.torrerio.app.ui.components.prettyNumber
import com.torrerio.app.ui.tr
import com.torrerio.shared.i18n.Strings
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * New-message composer: choose the sending line, type or pick a recipient
 * (the contact list below filters by name or digits), then write the message.
 */
@Composable
fun NewMessageScreen(
    vm: ConversationViewModel,
    initialTo: String? = null,
    currentLine: String? = null,
    onBack: () -> Unit,
    onSent: (to: String, from: String?) -> Unit = { _, _ -> },
) {
    // Context used by the toast effect below, which shows the message through PaxToast.
    val ctx = LocalContext.current
    val contacts by vm.contacts.collectAsStateWithLifecycle()
    val toast by vm.toast.collectAsStateWithLifecycle()
    val sendLines by vm.sendLines.collectAsStateWithLifecycle()
    val sendFrom by vm.sendFrom.collectAsStateWithLifecycle()

    // The remember has no key, so initialTo seeds the field only once; later changes to initialTo
    // do not reset what the user typed.
    var to by remember { mutableStateOf(initialTo.orEmpty()) }
    var body by remember { mutableStateOf("") }
    // Holds the recipient of the latest send and is never cleared. While it is still null, a sent
    // toast triggers no onSent call.
    val pendingTo = remember { mutableStateOf<String?>(null) }
    var showPicker by remember { mutableStateOf(false) }

    // Re-runs whenever currentLine changes, including to null, and passes the value to
    // vm.preferFrom as is.
    LaunchedEffect(currentLine) { vm.preferFrom(currentLine) }

    // Show each toast once; after a successful send, report the recipient
    // together with the line it was sent from.
    LaunchedEffect(toast) {
        // A null toast means nothing is pending. Because the effect is keyed on the toast value,
        // each new value restarts it.
        val msg = toast ?: return@LaunchedEffect
        PaxToast.show(ctx, Strings.t(msg))
        // Only this exact key calls onSent; any other toast is just shown. The recipient comes
        // from the last send started on this screen, and the line comes from the view model at
        // this moment.
        if (msg == "toast_message_sent") pendingTo.value?.let { to ->
            onSent(to, vm.lastSentFrom)
        }
        // Every non-null toast is consumed here, after it is shown and after any onSent call.
        vm.consumeToast()
    }

    // Match by name, or by the digits of the number.
    val q = to.trim().lowercase()
    // Recomputed only when the query or the contacts change. Exact duplicate pairs are removed,
    // the rest are sorted by name with case-sensitive String ordering, and then filtered. With the
    // query "ann", "Joanna" matches by name. The number test can never match because a query with
    // no digits is replaced by a non-digit character that no digits-only string contains; without
    // that, contains would accept every number. With the query "555", a number "(555) 010-2000"
    // matches through its digits "5550102000".
    val filtered = remember(q, contacts) {
        contacts
            .distinct()
            .sortedBy { it.first }
            .filter { (name, number) ->
                if (q.isEmpty()) true
                else name.lowercase().contains(q) ||
                    number.filter(Char::isDigit).contains(q.filter(Char::isDigit).ifEmpty { "\u0000" })
            }
    }

    // imePadding lifts the whole column, including the composer at the bottom, above the soft
    // keyboard.
    Column(
        Modifier
            .fillMaxSize()
            .background(Lite.bg)
            .imePadding(),
    ) {
        // ── Navigation bar ──────────────────────────────────────
        Box(
            Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(vertical = 6.dp),
        ) {
            // Cancel only calls onBack; it does not send or save the draft.
            Text(
                tr("lite_cancel"),
                Modifier
                    .align(Alignment.CenterStart)
                    .clip(RoundedCornerShape(8.dp))
                    .clickable(onClick = onBack)
                    .padding(horizontal = 16.dp, vertical = 10.dp),
                color = Lite.blue, fontSize = 16.sp,
            )
            Text(
                tr("lite_new_msg"),
                Modifier.align(Alignment.Center),
                color = Lite.ink, fontSize = 17.sp, fontWeight = FontWeight.SemiBold,
            )
        }

        // ── From + To block in a rounded card ───────────────────
        Column(
            Modifier
                .padding(start = 16.dp, end = 16.dp, top = 8.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(14.dp))
                .background(Color(0xFFF7F8FA))
                .border(1.dp, Lite.hairline, RoundedCornerShape(14.dp)),
        ) {
            // The chosen line comes back only through the sendFrom flow. FromRow keeps no copy of
            // the choice, so what it shows follows the view model.
            FromRow(
                lines = sendLines,
                from = sendFrom,
                onChoose = vm::chooseFrom,
            )
            // The 86 dp inset equals the 14 dp row start padding plus the 72 dp label width, so
            // the divider lines up with the value column.
            Hairline(Modifier.padding(start = 86.dp))
            Row(
                Modifier
                    .fillMaxWidth()
                    .heightIn(min = 52.dp)
                    .padding(start = 14.dp, end = 6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Same 72 dp label width as in FromRow, so the From and To values start at the
                // same x position.
                Text(tr("lite_to"), Modifier.width(72.dp), color = Lite.label, fontSize = 14.sp)
                Box(Modifier.weight(1f)) {
                    // The hint is drawn beneath the text field in the same Box and shows only
                    // while `to` is empty.
                    if (to.isEmpty()) Text(
                        tr("lite_to_hint"),
                        color = Lite.chevron,
                        fontSize = 16.sp,
                    )
                    // Each edit replaces `to`, which is both the send target and the contact
                    // filter query. It is sent untrimmed, and only pendingTo stores the trimmed
                    // form.
                    BasicTextField(
                        value = to,
                        onValueChange = { to = it },
                        modifier = Modifier.fillMaxWidth(),
                        textStyle = TextStyle(color = Lite.ink, fontSize = 16.sp),
                        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                        singleLine = true,
                    )
                }
                // The round plus button only sets showPicker; the picker itself is composed at the
                // end of this function.
                Box(
                    Modifier
                        .size(40.dp)
                        .clip(CircleShape)
                        .background(Lite.blueSoft)
                        .clickable { showPicker = true },
                    contentAlignment = Alignment.Center,
                ) {
                    Icon(
                        Icons.Filled.Add,
                        contentDescription = tr("sms_pick_contact"),
                        modifier = Modifier.size(22.dp),
                        tint = Lite.blue,
                    )
                }
            }
        }

        // ── Body: filtered contacts ────────────────────────────
        LazyColumn(Modifier.weight(1f).fillMaxWidth()) {
            // The header item is emitted only when at least one contact matches.
            if (filtered.isNotEmpty()) {
                item { NewMessageHeader() }
            }
            // Lazy list keys must be unique; identical entries were dropped above, so number and
            // name together are unique.
            items(filtered, key = { "${it.second}${it.first}" }) { (name, number) ->
                ContactLine(name, number, onClick = { to = number })
            }
        }

        // ── Composer ────────────────────────────────────────────
        ConvInputBar(
            draft = body,
            onChange = { body = it },
            onSend = {
                // Remember the recipient for the sent-toast callback.
                pendingTo.value = to.trim()
                vm.send(to, body)
                body = ""
            },
        )
    }

    // Picking a number sets `to` and closes the sheet in one step, and dismissing just closes it.
    // The picker receives the full contact list, not the filtered one.
    if (showPicker) ContactPicker(
        model = vm,
        list = contacts,
        onPick = { to = it; showPicker = false },
        onDismiss = { showPicker = false },
    )
}

/** "From" picker — shows the chosen number (or a no-number hint);
 *  with 2+ lines the whole row taps open a dropdown of numbers. */
@Composable
private fun FromRow(
    lines: List<String>,
    from: String?,
    onChoose: (String) -> Unit,
) {
    // Local expanded state of the dropdown. It is reset to false when a line is chosen or the menu
    // is dismissed.
    var open by remember { mutableStateOf(false) }
    // With zero or one line the row is not clickable and shows no switch hint, so the dropdown
    // cannot be opened.
    val multi = lines.size > 1
    Box {
        Row(
            Modifier
                .fillMaxWidth()
                .heightIn(min = 52.dp)
                .clickable(enabled = multi) { open = true }
                .padding(start = 14.dp, end = 12.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(tr("sms_from"), Modifier.width(72.dp), color = Lite.label, fontSize = 14.sp)
            // A null sender shows the "toast_no_from_number" text in red instead of a number.
            val shown = from?.let { prettyNumber(it) } ?: tr("toast_no_from_number")
            Text(
                shown, Modifier.weight(1f),
                color = if (from != null) Lite.ink else Lite.red,
                fontSize = 15.sp, fontWeight = FontWeight.SemiBold,
            )
            if (multi) {
                Text(tr("line_switch"), color = Lite.blue, fontSize = 13.sp,
                    fontWeight = FontWeight.Medium)
                Icon(Icons.Filled.KeyboardArrowDown, null, Modifier.size(18.dp),
                    tint = Lite.blue)
            }
        }
        // Anchored to the Box that wraps the row, so the menu opens from the From row.
        DropdownMenu(
            expanded = open,
            onDismissRequest = { open = false },
            shape = RoundedCornerShape(14.dp),
            containerColor = Color.White,
            tonalElevation = 0.dp,
            shadowElevation = 12.dp,
        ) {
            // Lists every line. Choosing one calls onChoose and closes the menu, and
            // FromLineTrailing marks the line equal to `from`.
            lines.forEach { num ->
                DropdownMenuItem(
                    text = { FromLineLabel(num) },
                    onClick = { onChoose(num); open = false },
                    trailingIcon = { FromLineTrailing(num, from) },
                )
            }
        }
    }
}

/** Flat tappable contact row: avatar + name + number, hairline. */
@Composable
internal fun ContactLine(
    name: String,
    number: String,
    trailing: (@Composable () -> Unit)? = null,
    onClick: () -> Unit,
) {
    // The click target is the whole column, including the divider below the row.
    Column(
        Modifier.fillMaxWidth().clickable(onClick = onClick),
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(start = 20.dp, end = 16.dp, top = 8.dp, bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The avatar text is derived from both name and number, so contacts without a name
            // still get an avatar.
            LiteAvatar(avatarText(name, number), 40.dp)
            Spacer(Modifier.width(12.dp))
            Column(Modifier.weight(1f)) {
                // A blank name falls back to the formatted number, so that contact shows its
                // number on both lines.
                Text(
                    name.ifBlank { prettyNumber(number) },
                    color = Lite.ink, fontSize = 16.sp,
                    fontWeight = FontWeight.Medium,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
                Text(prettyNumber(number), color = Lite.muted, fontSize = 13.sp, maxLines = 1)
            }
            trailing?.invoke()
        }
        // The 72 dp inset equals 20 dp start padding plus the 40 dp avatar plus the 12 dp spacer,
        // aligning the divider with the text column.
        Hairline(Modifier.padding(start = 72.dp))
    }
}

/**
 * Bottom sheet for choosing a recipient. It owns the tab, permission, address-book and new-contact
 * state and hands all of them to ContactPickerSheet. It also shows NewContactDialog on top of the
 * sheet when requested.
 */
@Composable
private fun ContactPicker(
    model: ConversationViewModel,
    list: List<Pair<String, String>>,
    onPick: (String) -> Unit,
    onDismiss: () -> Unit,
) {
    val ctx = LocalContext.current
    // Tabs: 0 = contact list, 1 = device address book.
    val tab = remember { mutableIntStateOf(0) }
    // When true, NewContactDialog is shown over the sheet.
    val showNew = remember { mutableStateOf(false) }
    // Starts from the permission state at first composition. After that it changes only through
    // the launcher result, not when the permission changes elsewhere.
    val allowed = remember {
        mutableStateOf(
            ContextCompat.checkSelfPermission(
                ctx, Manifest.permission.READ_CONTACTS) ==
                PackageManager.PERMISSION_GRANTED,
        )
    }
    // The launcher result updates allowed, which re-keys the loading effect below, so granting
    // permission triggers the load right away.
    val permLauncher = rememberLauncherForActivityResult(
        ActivityResultContracts.RequestPermission(),
    ) { granted -> allowed.value = granted }
    // Null means the address book has not been loaded. Once set, it is kept for the picker's
    // lifetime across tab switches.
    val phone = remember {
        mutableStateOf<List<Pair<String, String>>?>(null)
    }
    // Load the device address book once, when its tab is open and permitted.
    LaunchedEffect(tab.intValue, allowed.value) {
        // Loads only on tab 1, with permission, and only once. An empty result is not null, so the
        // load is not retried.
        if (tab.intValue == 1 && allowed.value && phone.value == null) {
            phone.value = withContext(
                Dispatchers.IO,
            ) { phoneContacts(ctx) }
        }
    }
    // Last-10-digit keys of the numbers already in the list.
    val already = remember(list) {
        // Keys are the last ten digits of each number. For example, "+1 (415) 555-0142" gives
        // "14155550142" and then "4155550142", the same key phoneContacts uses.
        list.map { it.second.filter(Char::isDigit).takeLast(10) }.toSet()
    }
    // skipPartiallyExpanded opens the sheet fully instead of at half height.
    val sheet = rememberModalBottomSheetState(
        skipPartiallyExpanded = true)
    ModalBottomSheet(
        onDismissRequest = onDismiss,
        sheetState = sheet,
        shape = RoundedCornerShape(topStart = 16.dp, topEnd = 16.dp),
        containerColor = Lite.bg,
        dragHandle = { NewMessageSheetHandle() },
    ) {
        // The sheet receives the state holders themselves, so tab changes, permission requests and
        // loaded contacts it produces flow back into the effect above.
        ContactPickerSheet(
            list, onPick, already, model,
            tab, showNew, allowed, permLauncher, phone,
        )
    }
    // The dialog closes only when addContact reports success. It then passes the number, as typed,
    // to onPick, which sets the recipient and closes the picker. On failure the dialog stays open.
    if (showNew.value) NewContactDialog(
        onSave = { name, number ->
            model.addContact(name, number) { ok ->
                if (ok) { showNew.value = false; onPick(number) }
            }
        },
        onDismiss = { showNew.value = false },
    )
}

/** A line in the From dropdown: the number, formatted. */
@Composable
private fun FromLineLabel(num: String) =
    Text(prettyNumber(num), color = Lite.ink, fontSize = 15.sp)

/** Check mark on the line currently chosen as From. */
@Composable
private fun FromLineTrailing(num: String, from: String?) {
    // Uses exact string equality, so the check shows only when the text matches the chosen sender
    // character for character.
    if (num == from) Icon(Icons.Filled.Check, null, Modifier.size(18.dp), tint = Lite.blue)
}

/**
 * Muted, 20 dp padded message text.
 */
@Composable
internal fun Note(text: String) =
    Text(text, Modifier.padding(20.dp), color = Lite.muted, fontSize = 14.sp)

/** Dialog for entering a new contact's name and number. */
@Composable
private fun NewContactDialog(
    onSave: (name: String, number: String) -> Unit,
    onDismiss: () -> Unit,
) {
    // The name and number fields start empty each time the dialog is composed anew.
    val name = remember { mutableStateOf("") }
    val number = remember { mutableStateOf("") }
    // Requires a non-blank name and at least ten digits, with non-digits ignored. "555-0142" has 7
    // digits and stays disabled, while "(415) 555-0142" has 10 and enables Save.
    val canSave = name.value.isNotBlank() &&
        number.value.count(Char::isDigit) >= 10
    // onConfirm passes both values as typed, without trimming or removing formatting.
    PaxDialog(
        title = tr("sms_new_contact"),
        onDismiss = onDismiss,
        confirmText = tr("sms_save"),
        onConfirm = { onSave(name.value, number.value) },
        dismissText = tr("lite_cancel"),
        enabled = canSave,
    ) {
        Column(Modifier.padding(top = 6.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp)) {
            Field(name.value, { name.value = it },
                tr("sms_contact_name"), KeyboardType.Text)
            Field(number.value, { number.value = it },
                tr("sms_contact_number"), KeyboardType.Phone)
        }
    }
}

@Composable
private fun Field(value: String, onValueChange: (String) -> Unit,
                  hint: String, keyboard: KeyboardType) {
    Box(
        Modifier.fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .background(Lite.field)
            .padding(horizontal = 14.dp, vertical = 12.dp),
    ) {
        // The hint sits under the field and shows only while the value is empty, the same approach
        // as the To field.
        if (value.isEmpty())
            Text(hint, color = Lite.chevron, fontSize = 16.sp)
        BasicTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            textStyle = TextStyle(color = Lite.ink, fontSize = 16.sp),
            singleLine = true,
            keyboardOptions = KeyboardOptions(keyboardType = keyboard),
        )
    }
}

/** Device address book: (name, number) pairs, deduped by last-10-digits. */
internal fun phoneContacts(ctx: Context): List<Pair<String, String>> {
    // LinkedHashMap keeps first-seen order, which follows the query's ascending display-name sort,
    // so the returned list stays in name order.
    val seen = LinkedHashMap<String, Pair<String, String>>()
    // Any failure, such as a SecurityException when the permission is missing, is swallowed. The
    // function then returns whatever was collected before the failure, possibly an empty list.
    runCatching {
        // The projection has exactly two columns, which is why the cursor reads name at index 0
        // and number at index 1.
        ctx.contentResolver.query(
            ContactsContract.CommonDataKinds.Phone.CONTENT_URI,
            arrayOf(
                ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME,
                ContactsContract.CommonDataKinds.Phone.NUMBER,
            ),
            null, null,
            "${ContactsContract.CommonDataKinds.Phone.DISPLAY_NAME} ASC",
        )?.use { c ->
            while (c.moveToNext()) {
                // Null columns become empty strings, so a row without a name keeps its number.
                val name = c.getString(0).orEmpty()
                val num = c.getString(1).orEmpty()
                // "+1 415 555 0142" and "415-555-0142" both give the key "4155550142", so the
                // second one is dropped.
                val key = num.filter(Char::isDigit).takeLast(10)
                // Keys shorter than seven digits are skipped; "911" gives "911" and is never
                // added. For a repeated key the first row wins.
                if (key.length >= 7 && key !in seen) seen[key] = name to num
            }
        }
    }
    // Returns the pairs in insertion order, one per distinct ten-digit key.
    return seen.values.toList()
}
