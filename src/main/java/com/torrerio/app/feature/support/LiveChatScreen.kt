/*
 * Renders a live support chat screen with a header, a scrolling message list and a text input bar,
 * all driven by one state object collected from LiveChatViewModel. The screen only reads that
 * state (messages, input text, toast) and sends user events back through setInput, sendInput,
 * quickReply and consumeToast, so the view model owns every change. The list always begins with an
 * intro bubble of quick-reply buttons, and each message after it goes to one of the bubble
 * composables according to its LiveKind. Visible strings are looked up by key through tr.
 */
package com.torrerio.app.feature.support

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.lazy.rememberLazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardActions
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.Send
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.torrerio.app.feature.auth.ToastHost
import com.torrerio.app.feature.onboarding.ui.BackButton
import com.torrerio.app.feature.onboarding.ui.VBrand
import com.torrerio.app.ui.tr
import org.koin.androidx.compose.koinViewModel

/**
 * Circular avatar background in the header.
 */
private val SUPPORT_AV_GRADIENT = Brush.linearGradient(listOf(VBrand.blue, VBrand.navy))
/**
 * Shared by the intro bubble and by plain incoming (IN) messages, so both look the same.
 */
private val INTRO_BUBBLE_GRADIENT = Brush.linearGradient(listOf(Color(0xFFEFF6FF), Color(0xFFDBEAFE)))
/**
 * Green-tinted background used only for incoming bubbles with confirmed = true, which are SYS
 * messages.
 */
private val CONFIRM_BUBBLE_GRADIENT = Brush.linearGradient(listOf(Color(0xFFECFDF5), Color(0xFFD1FAE5)))

// (label key, message key) pairs.
private val QUICK_REPLIES = listOf(
    "livechat_qr_number_label" to "livechat_qr_number_msg",
    "livechat_qr_billing_label" to "livechat_qr_billing_msg",
    "livechat_qr_port_label" to "livechat_qr_port_msg",
    "livechat_qr_other_label" to "livechat_qr_other_msg",
)

/** Kinds of rows in the chat list. */
enum class LiveKind { OUT, IN, SYS, INTRO }

/**
 * Each frame reads the collected state; the nested lambdas only forward events to the model and
 * never change local state.
 */
@Composable
fun LiveChatScreen(onBack: () -> Unit, model: LiveChatViewModel = koinViewModel()) {
    // collectAsStateWithLifecycle stops collecting while the screen is below the started lifecycle
    // state, then picks up the latest value when it resumes.
    val state by model.state.collectAsStateWithLifecycle()
    val toast = state.toast
    // ToastHost gets the current toast and a callback that tells the view model to consume it.
    ToastHost(toast) { model.consumeToast() }

    val listState = rememberLazyListState()
    // Keyed on the message count, so the scroll runs when a message is added or removed, not when
    // message text changes.
    LaunchedEffect(state.messages.size) {
        // Index messages.size is the last item because the intro bubble sits at index 0 and moves
        // every message down by one. With 3 messages the items are 0..3, so the list scrolls to
        // item 3. The empty check skips the scroll when only the intro item exists.
        if (state.messages.isNotEmpty()) listState.animateScrollToItem(state.messages.size)
    }

    Column(modifier = Modifier.fillMaxSize().background(Color.White)) {
        // Header
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(horizontal = 14.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            BackButton(onClick = onBack)
            Box(Modifier.size(38.dp).clip(CircleShape).background(SUPPORT_AV_GRADIENT), contentAlignment = Alignment.Center) {
                Text("VS", color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            }
            // weight(1f) gives the title column all the width left after the back button and the
            // avatar.
            Column(Modifier.weight(1f)) {
                Text(tr("livechat_title"), color = VBrand.g900, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Text(tr("livechat_subtitle"), color = VBrand.g500, fontSize = 11.sp)
            }
        }

        // weight(1f) lets the list fill the height between the header and the input bar, so the
        // input bar stays at the bottom.
        LazyColumn(
            modifier = Modifier.weight(1f).fillMaxWidth()
                .background(Color(0xFFF8FAFF))
                .padding(12.dp),
            state = listState,
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Only this first intro item has working buttons, and each button passes its
            // translated message text to quickReply.
            item { IntroBubble(onQuickReply = { model.quickReply(it) }) }
            items(state.messages) { msg ->
                when (msg.kind) {
                    LiveKind.OUT -> OutgoingBubble(text = msg.text, time = msg.time)
                    LiveKind.IN -> IncomingBubble(text = msg.text, confirmed = false)
                    LiveKind.SYS -> IncomingBubble(text = msg.text, confirmed = true)
                    // An INTRO row inside the message list shows the same bubble, but its buttons
                    // do nothing because the handler is empty.
                    LiveKind.INTRO -> IntroBubble(onQuickReply = {})
                }
            }
        }

        // Input bar
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .background(Color.White)
                .navigationBarsPadding()
                .imePadding()
                .padding(horizontal = 12.dp, vertical = 10.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            // This is a controlled field: it shows state.input and reports every edit through
            // setInput, so the view model's value is the only source of truth for the text.
            OutlinedTextField(
                value = state.input,
                onValueChange = model::setInput,
                modifier = Modifier.weight(1f),
                textStyle = LocalTextStyle.current.copy(color = VBrand.g900, fontSize = 13.sp),
                placeholder = { Text(tr("livechat_input_ph"), color = VBrand.g400, fontSize = 13.sp) },
                shape = RoundedCornerShape(20.dp),
                singleLine = true,
                keyboardOptions = KeyboardOptions(imeAction = ImeAction.Send),
                keyboardActions = KeyboardActions(onSend = { model.sendInput() }),
                colors = OutlinedTextFieldDefaults.colors(
                    focusedContainerColor = VBrand.g50,
                    unfocusedContainerColor = VBrand.g50,
                    focusedBorderColor = VBrand.blueLt,
                    unfocusedBorderColor = VBrand.g200,
                ),
            )
            // The button is clipped to a circle before clickable is applied, so the touch ripple
            // stays inside the circle.
            Box(
                modifier = Modifier.size(44.dp).clip(CircleShape).background(VBrand.blueBtnBrush)
                    .clickable { model.sendInput() },
                contentAlignment = Alignment.Center,
            ) {
                // AutoMirrored so it flips in right-to-left layouts.
                Icon(Icons.AutoMirrored.Filled.Send, contentDescription = tr("livechat_send"), tint = Color.White, modifier = Modifier.size(18.dp))
            }
        }
    }
}

@Composable
internal fun IntroBubble(onQuickReply: (String) -> Unit) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        Column(
            modifier = Modifier.widthIn(max = 280.dp)
                .clip(RoundedCornerShape(topStart = 4.dp, topEnd = 16.dp, bottomStart = 16.dp, bottomEnd = 16.dp))
                .background(INTRO_BUBBLE_GRADIENT).padding(12.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(
                tr("livechat_intro"),
                color = VBrand.g900, fontSize = 13.sp, lineHeight = 18.sp,
            )
            // Together with the column's 6 dp spacing on both sides, this leaves 16 dp between the
            // intro text and the first button (6 + 4 + 6). Buttons are 6 dp apart.
            Spacer(Modifier.height(4.dp))
            for ((labelKey, msgKey) in QUICK_REPLIES) {
                // The message text is resolved here while the bubble is composed, and the click
                // handler captures that resolved text. The handler receives the translated
                // message, not its key.
                val full = tr(msgKey)
                Box(
                    modifier = Modifier.fillMaxWidth()
                        .clip(RoundedCornerShape(10.dp)).background(VBrand.blue)
                        .clickable { onQuickReply(full) }.padding(horizontal = 12.dp, vertical = 7.dp),
                    contentAlignment = Alignment.TopStart
                ) {
                    // The button shows the short label, while the click sends the longer message
                    // text.
                    Text(tr(labelKey), color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
                }
            }
        }
    }
}

@Composable
internal fun OutgoingBubble(text: String, time: String) {
    // Aligning the column to End pushes both the bubble and its timestamp to the right edge.
    Column(Modifier.fillMaxWidth(), horizontalAlignment = Alignment.End) {
        // The corner radii run topStart, topEnd, bottomEnd, bottomStart, so the 4 dp corner is
        // bottom-right. That corner forms the tail on the sender's side.
        Box(
            modifier = Modifier.widthIn(max = 280.dp)
                .clip(RoundedCornerShape(16.dp, 16.dp, 4.dp, 16.dp))
                .background(VBrand.blueBtnBrush).padding(horizontal = 12.dp, vertical = 9.dp),
            contentAlignment = Alignment.TopStart
        ) {
            Text(text, color = Color.White, fontSize = 13.sp, lineHeight = 18.sp)
        }
        // No timestamp line is drawn when time is empty, so the bubble takes no extra height.
        if (time.isNotEmpty()) Text(time, color = VBrand.g400, fontSize = 10.sp, modifier = Modifier.padding(top = 2.dp, end = 2.dp))
    }
}

@Composable
internal fun IncomingBubble(text: String, confirmed: Boolean) {
    Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.Start, verticalAlignment = Alignment.Top) {
        // The 4 dp top-start corner matches the intro bubble and marks the incoming side. Width is
        // capped at 280 dp, the same as the other bubbles.
        Box(
            modifier = Modifier.widthIn(max = 280.dp)
                .clip(RoundedCornerShape(topStart = 4.dp, topEnd = 16.dp, bottomStart = 16.dp, bottomEnd = 16.dp))
                .background(if (confirmed) CONFIRM_BUBBLE_GRADIENT else INTRO_BUBBLE_GRADIENT)
                .padding(horizontal = 12.dp, vertical = 9.dp),
            contentAlignment = Alignment.TopStart
        ) {
            Text(text, color = VBrand.g900, fontSize = 13.sp, lineHeight = 18.sp)
        }
    }
}
