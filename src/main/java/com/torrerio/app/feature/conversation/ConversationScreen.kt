/*
 * Shows one SMS thread by connecting the ConversationViewModel flows (thread, toast, line,
 * sendFrom) to Compose, and registers the thread with SmsUnread while it is on screen. A
 * LaunchedEffect keyed by number and requested line loads the thread, then collects arrivals for
 * live reloads. A DisposableEffect keyed by the bound line installs the open-conversation record
 * and returns a ClearOpenOnDispose for that same record. A long press on a Bubble opens the shared
 * PressMenu through openMenu. Its Delete item only sets askDelete, and the confirm dialog at the
 * end of ConversationScreen then calls deleteText and leaves the screen when the thread ends up
 * empty.
 */
package com.torrerio.app.feature.conversation

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Delete
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.hapticfeedback.HapticFeedbackType
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.LocalHapticFeedback
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.torrerio.app.feature.messages.SmsUnread
import com.torrerio.app.ui.UiState
import com.torrerio.app.ui.components.Lite
import com.torrerio.app.ui.components.LiteEmpty
import com.torrerio.app.ui.components.LiteLoading
import com.torrerio.app.ui.components.LiteTopBar
import com.torrerio.app.ui.components.PaxDialog
import com.torrerio.app.ui.components.PaxToast
import com.torrerio.app.ui.components.PressMenu
import com.torrerio.app.ui.components.messageWhen
import com.torrerio.app.ui.components.pageBg
import com.torrerio.app.ui.components.pressTarget
import com.torrerio.app.ui.components.prettyNumber
import com.torrerio.app.ui.components.rememberPressTarget
import com.torrerio.app.ui.components.tenDigits
import com.torrerio.app.ui.tr
import com.torrerio.shared.i18n.Strings
import com.torrerio.shared.model.Direction
import com.torrerio.shared.model.Message

/**
 * One SMS thread with [recipientNumber]: the texts as bubbles (long press: copy or delete),
 * the line the thread is on, and the input bar. While on screen the thread is the open
 * conversation of [SmsUnread]: it is marked read and reloads when a text for it arrives.
 */
@Composable
fun ConversationScreen(
    viewModel: ConversationViewModel,
    recipientNumber: String,
    contactName: String,
    line: String?,
    onBack: () -> Unit,
) {
    // The context is used for toasts, the clipboard and conversationDeleted.
    val ctx = LocalContext.current
    val thread by viewModel.thread.collectAsStateWithLifecycle()
    val toast by viewModel.toast.collectAsStateWithLifecycle()
    // The line the thread is bound to. While it is null, the header falls back to sendFrom and
    // nothing is marked read.
    val boundLine by viewModel.line.collectAsStateWithLifecycle()
    val sendFrom by viewModel.sendFrom.collectAsStateWithLifecycle()
    // rememberSaveable keeps an unsent draft across configuration changes and saved-state
    // restoration.
    var draft by rememberSaveable { mutableStateOf("") }
    // Non-null while the delete confirmation is showing for that message.
    val askDelete = remember { mutableStateOf<Message?>(null) }
    // Holds the press-menu request that is shown, so the dispose step below can reach it.
    val menu = remember { mutableStateOf<PressMenu.Request?>(null) }

    // Load the thread, then reload it on each arrival for this peer and line.
    LaunchedEffect(recipientNumber, line) {
        // The load runs before collecting, so the thread appears even if nothing ever arrives. A
        // change of recipientNumber or line cancels this coroutine and starts it again for the new
        // thread.
        viewModel.loadThread(recipientNumber, line)
        // The collector gets both the ten-digit form and the raw number. How an arrival is matched
        // is decided in ArrivedCollector.
        SmsUnread.arrived.collect(ArrivedCollector(viewModel, tenDigits(recipientNumber), recipientNumber))
    }
    // Once the thread's line is known it is the open conversation, and its texts are read.
    DisposableEffect(recipientNumber, boundLine) {
        // Keyed on boundLine, so the record is installed first with a null line and replaced once
        // the real line is known.
        val open = SmsUnread.Open(recipientNumber, boundLine)
        SmsUnread.open = open
        // Marking read is skipped while the line is still null.
        boundLine?.let { SmsUnread.markRead(recipientNumber, it) }
        // This runs when the keys change or the screen leaves, and it receives the exact record
        // installed in this run.
        ClearOpenOnDispose(open)
    }
    // Keyed on Unit, so it is set up once. It gets the MutableState rather than its value, so at
    // dispose time it can see the latest request stored by openMenu.
    DisposableEffect(Unit) { ClearMenuOnDispose(menu) }
    // Show each toast once.
    LaunchedEffect(toast) {
        // A null toast means nothing is pending.
        val msg = toast ?: return@LaunchedEffect
        PaxToast.show(ctx, Strings.t(msg))
        // An unconsumed toast would keep the same value, and LaunchedEffect reruns only when its
        // key changes, so the same message could not show again.
        viewModel.consumeToast()
    }

    // imePadding lifts the whole column, input bar included, above the keyboard.
    Column(Modifier.fillMaxSize().pageBg().imePadding()) {
        // A blank contact name falls back to the formatted number.
        LiteTopBar(onBack, contactName.ifBlank { prettyNumber(recipientNumber) })
        // The thread's own line, or the line a first text will go out from.
        val via = boundLine?.let { tr("conv_via").replace("{n}", prettyNumber(it)) }
            ?: sendFrom?.let { tr("lite_send_from").replace("{n}", prettyNumber(it)) }
        // The via line is left out when neither a bound line nor a send-from line is known.
        if (via != null) Text(
            via, color = Lite.muted, fontSize = 13.sp,
            modifier = Modifier.align(Alignment.CenterHorizontally).padding(bottom = 4.dp),
        )
        // weight(1f) gives the thread all the height left between the header and the input bar.
        Box(Modifier.weight(1f).fillMaxWidth()) {
            // Idle and Loading both show the spinner.
            when (val s = thread) {
                is UiState.Loading, UiState.Idle -> LiteLoading()
                is UiState.Error -> LiteEmpty(Strings.t(s.message))
                is UiState.Success -> if (s.data.isEmpty()) LiteEmpty(tr("conv_empty")) else {
                    val items = s.data
                    // The list state lives inside the Success branch, so it is recreated whenever
                    // the screen leaves that branch and comes back.
                    val listState = rememberLazyListState()
                    // Oldest first; keep the newest text in view.
                    LaunchedEffect(items.size) { listState.scrollToItem(items.size + 1) }
                    LazyColumn(
                        Modifier.fillMaxSize(),
                        state = listState,
                        contentPadding = PaddingValues(horizontal = 12.dp),
                        verticalArrangement = Arrangement.spacedBy(6.dp),
                    ) {
                        // Spacers wrap the texts. With 3 texts, the top spacer is index 0, the
                        // texts are 1 to 3 and the bottom spacer is 4, so scrollToItem(items.size
                        // + 1) lands on the last item.
                        item { ConversationSpacerItem1() }
                        // Keys are message ids, so ids must be unique within one thread.
                        // BubbleItem gets the whole list plus the index.
                        items(items.size, ItemKeyLookup({ it.id }, items), ItemTypeLookup(NullContentType, items)) { i ->
                            BubbleItem(items, ctx, askDelete, menu, i)
                        }
                        item { ConversationSpacerItem2() }
                    }
                }
            }
        }
        // onSend sends the draft exactly as typed, surrounding spaces included, then clears it.
        // The bar enables Send only for non-blank text.
        ConvInputBar(
            draft = draft,
            onChange = { draft = it },
            onSend = {
                viewModel.send(recipientNumber, draft)
                draft = ""
            },
        )
    }

    // Confirm deleting the long-pressed text; a thread left empty counts as deleted and closes.
    askDelete.value?.let { m ->
        PaxDialog(
            title = tr("sms_delete_text_title"),
            onDismiss = { askDelete.value = null },
            confirmText = tr("delete"),
            onConfirm = {
                askDelete.value = null
                viewModel.deleteText(m) { count, empty ->
                    if (count != null) {
                        // A non-null count is the success case. The same count is handed to
                        // conversationDeleted if the thread ends up empty.
                        PaxToast.show(ctx, Strings.t("sms_deleted"))
                        if (empty) {
                            // boundLine is read when the callback runs and can be null if the line
                            // was never known.
                            SmsUnread.conversationDeleted(ctx, recipientNumber, boundLine, count)
                            // The thread has no texts left, so the screen closes.
                            onBack()
                        }
                    } else {
                        // A null count shows only the failure toast. The screen stays open.
                        PaxToast.show(ctx, Strings.t("sms_delete_failed"))
                    }
                }
            },
            dismissText = tr("cancel"),
            true,
        ) {
            // The dialog body is the fixed delete explanation.
            ConversationDeleteDialogText()
        }
    }
}

/** One text: ours on the right in blue, theirs on the left in white, the time below. */
@Composable
internal fun Bubble(m: Message, onLongPress: (Rect) -> Unit) {
    // Outbound texts are right-aligned and blue, and inbound ones left-aligned and white.
    val out = m.direction == Direction.OUTBOUND
    // The long press reads this target's bounds. If bounds() is null, the press gives haptic
    // feedback and opens no menu.
    val target = rememberPressTarget()
    val haptic = LocalHapticFeedback.current
    Column(Modifier.fillMaxWidth(), horizontalAlignment = if (out) Alignment.End else Alignment.Start) {
        // The padding is last in the chain, so the background and the touch area both include the
        // 14 by 9 dp inner padding. The short-tap onClick is empty, so a plain tap does nothing.
        Text(
            m.body,
            color = if (out) Color.White else Lite.ink,
            fontSize = 16.sp,
            modifier = Modifier
                .widthIn(max = 300.dp)
                .pressTarget(target)
                .clip(RoundedCornerShape(18.dp))
                .background(if (out) Lite.blue else Color.White)
                .combinedClickable(onClick = {}, onLongClick = {
                    haptic.performHapticFeedback(HapticFeedbackType.LongPress)
                    target.bounds()?.let(onLongPress)
                })
                .padding(horizontal = 14.dp, vertical = 9.dp),
        )
        // The time label sits under the bubble, aligned to the same side.
        Text(
            messageWhen(m.sentAt), color = Lite.muted, fontSize = 11.sp,
            modifier = Modifier.padding(horizontal = 6.dp, vertical = 2.dp),
        )
    }
}

/** Opens the shared press menu on a text: Copy, and Delete (which only asks first). */
internal fun openMenu(
    ctx: Context,
    askDelete: MutableState<Message?>,
    menu: MutableState<PressMenu.Request?>,
    m: Message,
    bounds: Rect,
) {
    // The request carries the bubble bounds, the same 18 dp corner shape as the bubble, the Copy
    // and Delete items, and the outbound flag.
    val req = PressMenu.Request(
        bounds,
        RoundedCornerShape(18.dp),
        listOf(
            PressMenu.Item(Strings.t("lite_copy"), Icons.Outlined.ContentCopy) {
                (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
                    .setPrimaryClip(ClipData.newPlainText("sms", m.body))
                // Only the body is copied, under the clip label "sms", and a toast confirms it.
                PaxToast.show(ctx, Strings.t("sms_copied"))
            },
            PressMenu.Item(Strings.t("delete"), Icons.Outlined.Delete, true) { askDelete.value = m },
        ),
        m.direction == Direction.OUTBOUND,
    )
    // Stored before showing, so ClearMenuOnDispose can dismiss it when the screen leaves.
    menu.value = req
    // The Delete item only sets askDelete, so no text is removed until the dialog in
    // ConversationScreen is confirmed.
    PressMenu.show(req)
}

/** Message field with a Send action; Send is enabled once the draft has text. */
@Composable
internal fun ConvInputBar(draft: String, onChange: (String) -> Unit, onSend: () -> Unit) {
    // isNotBlank keeps Send disabled for a draft of only spaces. The hint still hides as soon as
    // the draft is non-empty.
    val canSend = draft.isNotBlank()
    Row(
        Modifier
            .fillMaxWidth()
            .background(Color.White)
            .navigationBarsPadding()
            .padding(horizontal = 12.dp, vertical = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier
                .weight(1f)
                .clip(RoundedCornerShape(20.dp))
                .background(Lite.field)
                .padding(horizontal = 14.dp, vertical = 10.dp),
        ) {
            // The hint is drawn behind the field in the same Box, only while the draft is empty.
            if (draft.isEmpty()) Text(tr("lite_type_msg"), color = Lite.chevron, fontSize = 16.sp)
            // maxLines = 5 limits how tall the field grows.
            BasicTextField(
                value = draft,
                onValueChange = onChange,
                modifier = Modifier.fillMaxWidth(),
                textStyle = TextStyle(color = Lite.ink, fontSize = 16.sp),
                maxLines = 5,
            )
        }
        Spacer(Modifier.width(8.dp))
        // Send is a clickable Text. It uses the chevron colour and ignores taps while disabled.
        Text(
            tr("lite_send"),
            color = if (canSend) Lite.blue else Lite.chevron,
            fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
            modifier = Modifier
                .clip(RoundedCornerShape(8.dp))
                .clickable(enabled = canSend, onClick = onSend)
                .padding(horizontal = 8.dp, vertical = 10.dp),
        )
    }
}
