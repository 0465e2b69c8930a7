/*
 * Shows the contact list from the view model's state, loading it once on entry, then sorting,
 * filtering by a saved search query and grouping into lettered sections inside a lazy list. A
 * `when` on `UiState` picks the content: Loading or Idle shows a spinner, Error or an empty
 * filtered result shows the empty message, and Success builds the sections. Each contact becomes a
 * `ContactRow` card. Its open and message taps go back to the caller's callbacks, while calls go
 * straight to `callTapped` with the current context.
 */
package com.torrerio.app.feature.contacts

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxHeight
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Message
import androidx.compose.material.icons.filled.Add
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.koin.androidx.compose.koinViewModel
import com.torrerio.app.feature.messages.rememberSmsOpen
import com.torrerio.app.ui.UiState
import com.torrerio.app.ui.components.Lite
import com.torrerio.app.ui.components.LiteAvatar
import com.torrerio.app.ui.components.LiteEmpty
import com.torrerio.app.ui.components.LiteHeader
import com.torrerio.app.ui.components.LiteLoading
import com.torrerio.app.ui.components.LiteSearchField
import com.torrerio.app.ui.components.CallIconButton
import com.torrerio.app.ui.components.RoundIconButton
import com.torrerio.app.ui.components.avatarText
import com.torrerio.app.ui.components.callTapped
import com.torrerio.app.ui.components.indexLetter
import com.torrerio.app.ui.components.latinKey
import com.torrerio.app.ui.components.liteCard
import com.torrerio.app.ui.components.pageBg
import com.torrerio.app.ui.components.prettyNumber
import com.torrerio.app.ui.components.readable
import com.torrerio.app.ui.tr
import com.torrerio.shared.model.Contact

/** Contacts screen: page background, header, search field, list grouped by index letter. */
@Composable
fun ContactsScreen(
    model: ContactsViewModel = koinViewModel(),
    onBack: () -> Unit = {},
    onAdd: () -> Unit = {},
    onOpen: (Contact) -> Unit = {},
    onMessage: (String, String) -> Unit = { _, _ -> },
) {
    // Collection pauses while the lifecycle is below STARTED, so the list stops updating in the
    // background.
    val state by model.state.collectAsStateWithLifecycle()
    val callAddress by model.myNumber.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // `rememberSaveable` keeps the search text across configuration changes such as rotation.
    var query by rememberSaveable { mutableStateOf("") }
    // Loaded on entry only.
    LaunchedEffect(Unit) { model.refresh() }
    Column(Modifier.fillMaxSize().pageBg()) {
        LiteHeader(tr("nav_contacts")) {
            RoundIconButton(Icons.Filled.Add, tr("lite_add_contact"), Lite.blue, Color.White, onClick = onAdd)
        }
        // Search field, laid out with the same readable() width as the list below.
        LiteSearchField(query, { query = it }, tr("lite_search_contacts"),
            Modifier.readable().padding(start = 16.dp, top = 2.dp, end = 16.dp, bottom = 8.dp))
        // Idle is matched by equality rather than type and shares the loading indicator with
        // Loading until `refresh` produces a result. Error reuses the empty-list text, so a failed
        // load looks like having no contacts.
        when (val s = state) {
            is UiState.Loading, UiState.Idle -> LiteLoading()
            is UiState.Error -> LiteEmpty(tr("lite_empty_contacts"), tr("lite_empty_contacts_sub"))
            is UiState.Success -> {
                // The query is normalized once per recomposition, so a blank query such as "  "
                // becomes empty and shows every contact.
                val q = query.trim().lowercase()
                // Re-sort only when the contact list changes, not on every keystroke; ordered by
                // the latinKey of each name.
                val sorted = remember(s.data) { s.data.sortedWith(compareBy { latinKey(it.name) }) }
                // A contact matches on its lowercased name, its number as stored, or its
                // `latinKey`. For example, " Ann " becomes "ann" and matches "Anna". The
                // `latinKey` result and the number are compared as returned, without lowercasing
                // here.
                val shown = if (q.isEmpty()) sorted else sorted.filter {
                    it.name.lowercase().contains(q) || it.number.contains(q) || latinKey(it.name).contains(q)
                }
                // The same empty message covers both an empty contact list and a query with no
                // matches.
                if (shown.isEmpty()) LiteEmpty(tr("lite_empty_contacts"), tr("lite_empty_contacts_sub"))
                else {
                    // Sections by index letter, with "#" sorted last.
                    val grouped = shown.groupBy { indexLetter(it.name) }
                        .toSortedMap(compareBy { if (it == "#") "~" else it })
                    // Sections are emitted in the sorted map's order. The "#" key compares as "~",
                    // which sorts after ASCII letters, so keys B, #, A come out as A, B, #.
                    LazyColumn(
                        Modifier.readable().fillMaxHeight(),
                        contentPadding = PaddingValues(start = 16.dp, end = 16.dp, bottom = 20.dp),
                        verticalArrangement = Arrangement.spacedBy(8.dp),
                    ) {
                        // Lazy list keys must be unique across the whole list. Headers use an "h-"
                        // prefix, and each contact sits in exactly one group, so a repeated key
                        // can only come from duplicate contact ids in the data.
                        grouped.forEach { (letter, list) ->
                            item(key = "h-$letter") {
                                // The header text is the group key itself, as returned by
                                // `indexLetter`.
                                Text(
                                    letter,
                                    fontSize = 14.sp,
                                    fontWeight = FontWeight.Bold,
                                    color = Lite.label,
                                    modifier = Modifier.padding(start = 6.dp, top = 8.dp),
                                )
                            }
                            // Each row's lambdas capture its own contact. Calling uses the
                            // composition's context directly instead of a screen callback.
                            items(list, key = { it.id }) { c ->
                                ContactRow(c, { onOpen(c) }, { callTapped(context, c.number) }, { onMessage(c.number, c.name) })
                            }
                        }
                    }
                }
            }
        }
    }
}

/** One card per contact: avatar, name and number, a call button and, when SMS is available,
 *  a message button. Tapping the card calls [onClick]. */
@Composable
private fun ContactRow(contact: Contact, onClick: () -> Unit, onCall: () -> Unit, onMessage: () -> Unit) {
    // The whole card is clickable, so a tap anywhere on it opens the contact.
    Column(Modifier.fillMaxWidth().liteCard().clickable(onClick = onClick)) {
    Row(
        Modifier.fillMaxWidth().padding(start = 14.dp, top = 12.dp, bottom = 12.dp, end = 8.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The avatar gets both name and number, so a nameless contact still has input for its
        // avatar text.
        LiteAvatar(avatarText(contact.name, contact.number), 46.dp)
        Spacer(Modifier.width(12.dp))
        // Weight 1f gives the text column the width left after the avatar and buttons. A long name
        // is then cut off with an ellipsis rather than pushing the buttons out of the row.
        Column(Modifier.weight(1f)) {
            // A blank name falls back to the formatted number, so such a card shows the number on
            // both lines.
            Text(contact.name.ifBlank { prettyNumber(contact.number) }, color = Lite.ink,
                fontSize = 17.sp, fontWeight = FontWeight.Bold, maxLines = 1, overflow = TextOverflow.Ellipsis)
            Text(prettyNumber(contact.number), color = Lite.label, fontSize = 14.sp, maxLines = 1)
        }
        CallIconButton(tr("call"), onCall)
        // Message button, shown only when rememberSmsOpen() allows it.
        if (rememberSmsOpen()) {
            // The spacer sits inside the branch, so the row has no trailing gap when the message
            // button is hidden.
            Spacer(Modifier.width(8.dp))
            // The two positional sizes after the colors are 40.dp and 18.dp, passed in that order
            // to `RoundIconButton`.
            RoundIconButton(Icons.AutoMirrored.Outlined.Message, tr("lite_text"), Lite.blueSoft, Lite.blue, 40.dp, 18.dp, onClick = onMessage)
        }
    }
}
}
