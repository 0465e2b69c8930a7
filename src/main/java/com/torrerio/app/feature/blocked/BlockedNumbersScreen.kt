/*
 * Shows the user's blocked numbers and lets them block new ones or unblock existing ones through a
 * view model obtained from Koin. On first composition the screen asks the model to load. It then
 * renders the model's state flow: a spinner while Idle or Loading, a red message on Error, and on
 * Success either a placeholder or a lazy list. Two pieces of local dialog state drive the add and
 * unblock flows. Both flows hand their work to the model along with a toast callback, so the model
 * can report outcomes itself.
 */
package com.torrerio.app.feature.blocked

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.torrerio.app.ui.components.PaxToast
import com.torrerio.app.ui.UiState
import com.torrerio.app.ui.theme.Brand
import com.torrerio.app.ui.theme.torreRioSerif
import com.torrerio.app.ui.tr
import com.torrerio.shared.model.BlockedNumber
import org.koin.androidx.compose.koinViewModel

/**
 * The back link in the header calls onBack. The model defaults to the Koin instance unless a
 * caller supplies one.
 */
@Composable
fun BlockedNumbersScreen(
    model: BlockedNumbersViewModel = koinViewModel(),
    onBack: () -> Unit,
) {
    val ctx = androidx.compose.ui.platform.LocalContext.current
    // Keyed on ctx, so the same lambda is reused across recompositions until the context changes.
    // This lambda is what add and unblock receive for their messages.
    val toast: (String) -> Unit = remember(ctx) { { PaxToast.show(ctx, it) } }
    // Collection runs only while the lifecycle is at least STARTED, so state updates stop reaching
    // the screen while it is in the background.
    val state by model.state.collectAsStateWithLifecycle()
    // The key Unit means load runs once each time the screen enters composition, not on every
    // recomposition.
    LaunchedEffect(Unit) { model.load() }

    // showAdd opens the add dialog, addValue holds its text, and a non-null confirmUnblock opens
    // the unblock dialog for that entry.
    var showAdd by remember { mutableStateOf(false) }
    var addValue by remember { mutableStateOf("") }
    var confirmUnblock by remember { mutableStateOf<BlockedNumber?>(null) }

    androidx.compose.foundation.layout.Column(
        modifier = androidx.compose.ui.Modifier
            .fillMaxSize()
            .background(androidx.compose.ui.graphics.Color.White),
    ) {
        // SpaceBetween pushes the back link to the start, the title to the middle and the add
        // action to the end.
        androidx.compose.foundation.layout.Row(
            modifier = androidx.compose.ui.Modifier
                .fillMaxWidth()
                .statusBarsPadding()
                .padding(horizontal = 16.dp, vertical = 8.dp),
            verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
            horizontalArrangement = androidx.compose.foundation.layout.Arrangement.SpaceBetween,
        ) {
            androidx.compose.foundation.layout.Row(
                modifier = androidx.compose.ui.Modifier.clickable { onBack() },
                verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
                horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(6.dp),
            ) {
                Icon(
                    Icons.AutoMirrored.Filled.ArrowBack,
                    "Back",
                    modifier = androidx.compose.ui.Modifier.size(16.dp),
                    tint = Brand.g500,
                )
                Text(tr("back"), color = Brand.g500,
                    fontSize = 12.5.sp, fontWeight = FontWeight.Bold)
            }
            Text(
                tr("blocked_title"),
                color = Brand.g900,
                fontSize = 16.sp,
                fontFamily = torreRioSerif,
            )
            Text(
                tr("blocked_add"),
                modifier = androidx.compose.ui.Modifier.clickable {
                    // Clearing the text before opening means the dialog never shows input left
                    // over from an earlier attempt.
                    addValue = ""
                    showAdd = true
                },
                color = Brand.blue,
                fontSize = 12.5.sp,
                fontWeight = FontWeight.Bold,
            )
        }

        Text(
            text = tr("blocked_hint"),
            modifier = androidx.compose.ui.Modifier.padding(horizontal = 16.dp, vertical = 8.dp),
            color = Brand.g400,
            fontSize = 10.6.sp,
        )

        // Binding the delegated state to a local val is what lets the branches smart-cast to Error
        // and Success.
        when (val s = state) {
            is UiState.Loading, UiState.Idle -> {
                androidx.compose.foundation.layout.Box(
                    modifier = androidx.compose.ui.Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    CircularProgressIndicator()
                }
            }
            is UiState.Error -> {
                androidx.compose.foundation.layout.Box(
                    modifier = androidx.compose.ui.Modifier.fillMaxSize(),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(s.message, color = Brand.red)
                }
            }
            is UiState.Success -> {
                if (s.data.isEmpty()) {
                    EmptyState()
                } else {
                    LazyColumn(
                        modifier = androidx.compose.ui.Modifier.fillMaxSize(),
                        contentPadding = androidx.compose.foundation.layout.PaddingValues(bottom = 20.dp),
                    ) {
                        // Tapping a row's unblock link only records the entry, which opens the
                        // confirmation dialog further down instead of unblocking at once.
                        items(s.data) { n ->
                            BlockedRow(n) { confirmUnblock = n }
                        }
                    }
                }
            }
        }
    }

    if (showAdd) {
        androidx.compose.material3.AlertDialog(
            onDismissRequest = { showAdd = false },
            confirmButton = {
                val needMore = tr("blocked_err_enter")
                TextButton(onClick = {
                    val v = addValue.trim()
                    when {
                        // Input that trims to nothing, such as three spaces, is ignored and leaves
                        // the dialog open.
                        v.isBlank() -> {}
                        // Input with no letter or digit, such as "+-" or "( )", shows the toast
                        // and keeps the dialog open so the user can correct it.
                        !v.any(Char::isLetterOrDigit) -> toast(needMore)
                        else -> {
                            // Anything else is passed on trimmed, for example " +1 555 " becomes
                            // "+1 555". The dialog closes straight after the hand-off rather than
                            // waiting for the model's result.
                            model.add(v, toast)
                            showAdd = false
                        }
                    }
                }) { Text(tr("blocked_block_btn"), color = Brand.red,
                    fontWeight = FontWeight.Bold) }
            },
            dismissButton = {
                TextButton(onClick = { showAdd = false }) { Text(tr("cancel")) }
            },
            title = { Text(tr("blocked_dialog_title")) },
            text = {
                TextField(
                    value = addValue,
                    onValueChange = { addValue = it },
                    modifier = androidx.compose.ui.Modifier
                        .fillMaxWidth()
                        .border(1.5.dp, Brand.g200, androidx.compose.foundation.shape.RoundedCornerShape(12.dp)),
                    singleLine = true,
                    placeholder = { Text(tr("enter_number")) },
                    keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
                    shape = androidx.compose.foundation.shape.RoundedCornerShape(12.dp),
                    colors = TextFieldDefaults.colors(
                        focusedContainerColor = androidx.compose.ui.graphics.Color.White,
                        unfocusedContainerColor = Brand.g50,
                        focusedIndicatorColor = androidx.compose.ui.graphics.Color.Transparent,
                        unfocusedIndicatorColor = androidx.compose.ui.graphics.Color.Transparent,
                    ),
                )
            },
        )
    }

    // The dialog exists only while an entry is pending, and item pins that entry for the click
    // handlers even after the state is cleared.
    confirmUnblock?.let { item ->
        val who = item.name.ifBlank { item.number }
        androidx.compose.material3.AlertDialog(
            onDismissRequest = { confirmUnblock = null },
            confirmButton = {
                TextButton(onClick = {
                    model.unblock(item.number, toast)
                    confirmUnblock = null
                }) { Text(tr("blocked_unblock_btn"), color = Brand.blue,
                    fontWeight = FontWeight.Bold) }
            },
            dismissButton = {
                TextButton(onClick = { confirmUnblock = null }) { Text(tr("cancel")) }
            },
            title = {
                Text(tr("blocked_unblock_title").replace("{n}", who),
                    fontWeight = FontWeight.Bold)
            },
            text = {
                Text(tr("blocked_unblock_body"), color = Brand.g400, fontSize = 11.sp)
            },
        )
    }
}

/**
 * Draws one entry as a circular icon, a name and detail column, and an unblock link. Only a tap on
 * the link calls onUnblock; the rest of the row is not clickable.
 */
@Composable
internal fun BlockedRow(n: BlockedNumber, onUnblock: () -> Unit) {
    androidx.compose.foundation.layout.Row(
        modifier = androidx.compose.ui.Modifier
            .fillMaxWidth()
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = androidx.compose.ui.Alignment.CenterVertically,
        horizontalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(12.dp),
    ) {
        androidx.compose.foundation.layout.Box(
            modifier = androidx.compose.ui.Modifier
                .size(36.dp)
                .clip(CircleShape)
                .background(Brand.g100),
            contentAlignment = Alignment.Center,
        ) { Text("🚫", fontSize = 13.sp) }
        // weight(1f) lets the text column take the leftover width, which keeps the unblock link
        // pinned to the row's end.
        androidx.compose.foundation.layout.Column(modifier = androidx.compose.ui.Modifier.weight(1f)) {
            // Uses the same blank-name fallback as the unblock dialog, so an unnamed entry shows
            // its number here and again in the detail line.
            Text(n.name.ifBlank { n.number }, color = Brand.g900,
                fontSize = 13.sp, fontWeight = FontWeight.Bold)
            // The detail line joins number and date with a middle dot, for example "555 · "
            // followed by the entry's date text.
            Text("${n.number} · ${n.date}", color = Brand.g500, fontSize = 10.6.sp)
        }
        Text(tr("blocked_unblock_btn"),
            modifier = androidx.compose.ui.Modifier.clickable(onClick = onUnblock),
            color = Brand.blue, fontSize = 12.sp, fontWeight = FontWeight.Bold)
    }
}

/**
 * Placeholder shown on Success when the list is empty, centred in the space below the header and
 * hint.
 */
@Composable
private fun EmptyState() {
    androidx.compose.foundation.layout.Column(
        modifier = androidx.compose.ui.Modifier
            .fillMaxSize()
            .padding(horizontal = 30.dp, vertical = 60.dp),
        horizontalAlignment = androidx.compose.ui.Alignment.CenterHorizontally,
        verticalArrangement = androidx.compose.foundation.layout.Arrangement.spacedBy(8.dp),
    ) {
        Text("🚫", fontSize = 40.sp)
        Text(tr("blocked_empty_title"), color = Brand.g700,
            fontSize = 14.sp, fontWeight = FontWeight.ExtraBold)
        Text(tr("blocked_empty_sub"), color = Brand.g400,
            fontSize = 11.5.sp, textAlign = TextAlign.Center)
    }
}
