package com.torrerio.app.feature.messages

import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.material3.Text
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.torrerio.app.calling.CallEngine
import com.torrerio.app.feature.contacts.ContactsViewModel
import com.torrerio.app.ui.UiState
import com.torrerio.app.ui.components.CountBadge
import com.torrerio.app.ui.components.DialogText
import com.torrerio.app.ui.components.LiteAvatar
import com.torrerio.app.ui.components.LiteEmpty
import com.torrerio.app.ui.components.LiteHeader
import com.torrerio.app.ui.components.LiteLoading
import com.torrerio.app.ui.components.LiteSearchField
import com.torrerio.app.ui.components.OurLineFooter
import com.torrerio.app.ui.components.PaxDialog
import com.torrerio.app.ui.components.PaxToast
import com.torrerio.app.ui.components.PressMenu
import com.torrerio.app.ui.components.avatarText
import com.torrerio.app.ui.components.cardWhen
import com.torrerio.app.ui.components.fillName
import com.torrerio.app.ui.components.groupThreads
import com.torrerio.app.ui.components.liteCard
import com.torrerio.app.ui.components.numberKey
import com.torrerio.app.ui.components.ourNumber
import com.torrerio.app.ui.components.pageBg
import com.torrerio.app.ui.components.pressTarget
import com.torrerio.app.ui.components.rememberPressTarget
import com.torrerio.app.ui.components.tenDigits
import com.torrerio.app.ui.tr
import com.torrerio.shared.i18n.Lang
import com.torrerio.shared.i18n.Strings
import com.torrerio.shared.model.Message
import com.torrerio.shared.model.PhoneNumber
import com.torrerio.app.ui.components.Lite
import org.koin.compose.koinInject
import org.koin.compose.viewmodel.koinViewModel

/** Conversation list with search, a group-line filter and delete confirmation. */
@Composable
fun MessagesScreen(
    viewModel: MessagesViewModel = koinViewModel(),
    contactsVm: ContactsViewModel = koinViewModel(),
    onOpenThread: (number: String, title: String, ours: String) -> Unit = { _, _, _ -> },
    onBack: () -> Unit = {},
    onCompose: () -> Unit = {},
) {
    val state by viewModel.state.collectAsStateWithLifecycle()
    val numbers by viewModel.numbers_.collectAsStateWithLifecycle()
    val contacts by contactsVm.contacts.collectAsStateWithLifecycle()
    // This is saveable so the typed query survives configuration changes.
    var query by rememberSaveable { mutableStateOf("") }

    // Pull the contact list each time the screen opens so names stay current.
    LaunchedEffect(Unit) { contactsVm.refresh() }
    // Load the conversation list, then reload whenever an SMS arrives.
    LaunchedEffect(Unit) {
        viewModel.refresh()
        // The refresh comes before the collect because collect never returns. The list loads once
        // on entry, then reloads on every arrival until the screen leaves composition.
        SmsUnread.arrived.collect(ArrivedRefresher(viewModel))
    }
    // Contact names keyed by the same number key the grouping uses.
    val names = remember(contacts) {
        // If two contacts share a number key, associate keeps the last one's name.
        contacts.associate { numberKey(it.number) to it.name }
    }
    val selectedNumber: PhoneNumber? = numbers.myNumbers.firstOrNull { it.leaseId == numbers.selectedLeaseId }
        ?: numbers.myNumbers.firstOrNull()
    // Group-lines filter: show only the selected line's conversations; null = all.
    val engine = koinInject<CallEngine>()
    val groupLinesState = engine.groupLines.collectAsStateWithLifecycle()
    val groupLines by groupLinesState
    // This is saveable so the filter survives recreation. It is cleared during composition when
    // the line disappears from groupLines.
    val selectedLineState = rememberSaveable { mutableStateOf<String?>(null) }
    var selectedLine by selectedLineState
    // Drop the filter when the line is no longer one of the group lines.
    if (selectedLine != null && groupLines.none { it.e164 == selectedLine }) selectedLine = null
    val ctx = LocalContext.current
    // Thread is not saveable, so plain remember is used. An open confirm dialog does not survive
    // recreation.
    val menuThreadState = remember { mutableStateOf<Thread?>(null) }
    var menuThread by menuThreadState
    // State for the long-press menu.
    val pressMenu = remember { mutableStateOf<PressMenu.Request?>(null) }
    // Leaving the screen clears any open long-press menu.
    DisposableEffect(Unit) { MenuDismissEffect(pressMenu) }
    Column(modifier = Modifier.fillMaxSize().pageBg()) {
        LiteHeader(tr("nav_messages")) { LineHeaderContent(selectedLineState, onCompose, groupLinesState)(this) }
        // Search — filters conversations by name, number or message preview.
        LiteSearchField(
            query,
            { query = it },
            tr("lite_search_msgs"),
            Modifier.padding(start = 16.dp, top = 2.dp, end = 16.dp, bottom = 8.dp),
        )

        // Idle is shown as loading too. An error shows the empty message rather than a distinct
        // error view.
        when (val s = state) {
            is UiState.Loading, UiState.Idle ->
                LiteLoading()
            is UiState.Error ->
                LiteEmpty(tr("lite_empty_msgs"))
            is UiState.Success -> {
                // The query is trimmed and lowercased once. Titles and previews are lowercased
                // before matching, while numbers are matched as stored.
                val q = query.trim().lowercase()
                // Compare the last 10 digits so differently formatted numbers match.
                val wantTen = selectedLine?.filter { it.isDigit() }?.takeLast(10)
                // With no line selected, every message is kept. Otherwise only messages whose own
                // number ends in the same ten digits are kept, so a selected "+1 555…" matches a
                // stored "555…".
                val scoped = if (wantTen == null) s.data
                else s.data.filter { msg -> tenDigits(msg.ourNumber()) == wantTen }
                // Regroup only when messages or names change, not on each keystroke.
                val thread = remember(scoped, names) { group(scoped, names) }
                // Case-insensitive match on the title, number or latest preview.
                val threads = thread.filter {
                    // An empty query (including one of only spaces) shows every thread.
                    q.isEmpty() ||
                    it.title.lowercase().contains(q) ||
                    it.number.contains(q) ||
                    it.preview.lowercase().contains(q)
                }
                if (threads.isEmpty()) {
                    LiteEmpty(tr("lite_empty_msgs"))
                } else {
                    LazyColumn(
                        modifier = Modifier.fillMaxSize(),
                        contentPadding = PaddingValues(start = 16.dp, top = 4.dp, end = 16.dp, bottom = 20.dp),
                        verticalArrangement = Arrangement.spacedBy(10.dp),
                    ) {
                        // This fixed-key spacer sits above the threads so the first card starts
                        // below the search field's padding.
                        item(key = "zone") { Spacer(Modifier.height(8.dp)) }
                        // Thread keys must be unique. LazyColumn rejects duplicate keys, and the
                        // keys keep row state attached to the right conversation when the list
                        // reorders.
                        // The row shows the thread's own line and its note in the footer; a long
                        // press opens the shared menu whose one action asks to delete the thread.
                        items(threads.size, ThreadKeyLambda({ it.key }, threads), ThreadContentTypeLambda(ItemsDefaultKey, threads)) {
                            ThreadItemContent(threads, onOpenThread, groupLinesState, selectedLineState, menuThreadState, pressMenu)(this, it)
                        }
                    }
                }
            }
        }
    }
    // Confirm deleting the long-pressed thread.
    menuThread?.let { t ->
        val lang = Strings.lang.value
        // Chinese and Japanese are flagged for fillName when the title is inserted into the
        // message.
        val cjk = lang == Lang.ZH || lang == Lang.ZH_TW || lang == Lang.JA
        // onConfirm clears menuThread before starting the delete, so the dialog closes at once and
        // a second confirm cannot fire for the same thread.
        PaxDialog(
            title = tr("sms_delete_conv_title"),
            onDismiss = { menuThread = null },
            confirmText = tr("delete"),
            onConfirm = {
                menuThread = null
                viewModel.deleteConversation(t.number, t.ours.orEmpty(), t.lastId) { deleted ->
                    if (deleted != null) {
                        // A non-null result means the conversation was removed. It is passed on so
                        // the unread counts can drop that conversation.
                        SmsUnread.conversationDeleted(ctx, t.number, t.ours, deleted)
                        PaxToast.show(ctx, Strings.t("sms_deleted"))
                    } else {
                        // A null result means the delete failed. The thread stays listed.
                        PaxToast.show(ctx, Strings.t("sms_delete_failed"))
                    }
                }
            },
            dismissText = tr("cancel"),
            true,
        ) {
            DialogText(fillName(tr("sms_delete_conv_msg"), t.title, cjk))
        }
    }
}

/**
 * One conversation built from the stored SMS rows; the preview shows the
 * latest row's body. [ours] is the user's own line of the conversation.
 */
internal data class Thread(
    val key: String, val number: String, val name: String, val preview: String,
    val time: String, val unread: Int, val ours: String?, val lastId: String,
) {
    /**
     * With no contact name, the number is used as the title.
     */
    val title: String get() = name.ifEmpty { number }
}

/** One conversation row card with avatar, title, unread count, preview and time. */
@Composable
internal fun ThreadRow(
    t: Thread,
    /** Our line's number when the line footer shows, else null. */
    lineOf: String?,
    /** That line's note, if it has one. */
    lineNumber: String?,
    /** Called with the row's on-screen bounds on long press. */
    onLongPress: (Rect) -> Unit,
    onClick: () -> Unit,
) {
    // Tracks this row's on-screen bounds for the long-press menu.
    val baseBounds = rememberPressTarget()
    val haptic = LocalHapticFeedback.current
    // The trailing Unit makes the lambda's type () -> Unit for onLongClick. If the bounds are not
    // yet known, the haptic still fires but no menu opens.
    val longPress = {
        haptic.performHapticFeedback(HapticFeedbackType.LongPress)
        baseBounds.bounds()?.let(onLongPress)
        Unit
    }
    Column(
        modifier = Modifier.fillMaxWidth()
            .pressTarget(baseBounds)
            .liteCard()
            .combinedClickable(onClick = onClick, onLongClick = longPress),
    ) {
        // The bottom padding shrinks to 10dp when the line footer follows, so the gap before it
        // stays tight.
        Row(
            modifier = Modifier.fillMaxWidth()
                .padding(start = 14.dp, top = 14.dp, end = 14.dp,
                    bottom = if (lineOf != null) 10.dp else 14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            // The avatar is seeded by number, so its colour stays stable when the contact name
            // changes.
            LiteAvatar(
                text = avatarText(t.name, t.number),
                size = 48.dp,
                name = t.number,
            )
            Spacer(Modifier.width(14.dp))
            // Weight gives the text column the width left after the avatar, which lets the texts
            // ellipsize instead of pushing past the card.
            Column(modifier = Modifier.weight(1f), verticalArrangement = Arrangement.spacedBy(3.dp)) {
                // Name row: bold title + unread count next to it.
                Row(verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    Text(
                        t.title, color = Lite.ink, fontSize = 17.sp, fontWeight = FontWeight.Bold,
                        maxLines = 1, overflow = TextOverflow.Ellipsis,
                        modifier = Modifier.weight(1f),
                    )
                    // The badge appears only for a positive unread count. Zero hides it.
                    if (t.unread > 0)
                        CountBadge(t.unread, height = 20.dp, fontSize = 12)
                }
                // Bright, semi-bold preview when unread; muted once read.
                Text(
                    t.preview, color = if (t.unread > 0) Lite.ink else Lite.label, fontSize = 15.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                    fontWeight = if (t.unread > 0) FontWeight.SemiBold else FontWeight.Normal,
                    modifier = Modifier.fillMaxWidth(),
                )
                Text(
                    t.time, color = Lite.muted, fontSize = 13.sp,
                    maxLines = 1, overflow = TextOverflow.Ellipsis,
                )
            }
        }
        // Line footer below the row content for a group line.
        if (lineOf != null)
            OurLineFooter(lineOf, lineNumber)
    }
}

/** Groups the messages into conversations and resolves contact names. */
private fun group(messages: List<Message>, names: Map<String, String>): List<Thread> =
    groupThreads(messages).map { t ->
        Thread(
            key = t.key,
            number = t.peer,
            name = names[numberKey(t.peer)].orEmpty(),
            preview = t.last.body,
            time = cardWhen(t.last.sentAt),
            unread = t.unread,
            ours = t.line,
            lastId = t.last.id,
        )
    }
