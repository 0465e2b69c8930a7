package com.torrerio.app.feature.contactdetail

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.Message
import androidx.compose.material.icons.filled.Star
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.StarOutline
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.koin.androidx.compose.koinViewModel
import com.torrerio.app.feature.contacts.ContactsViewModel
import com.torrerio.app.feature.messages.rememberSmsOpen
import com.torrerio.app.ui.tr
import com.torrerio.app.ui.components.Lite
import com.torrerio.app.ui.components.LiteActionButton
import com.torrerio.app.ui.components.LiteAvatar
import com.torrerio.app.ui.components.LiteTopBar
import com.torrerio.app.ui.components.avatarText
import com.torrerio.app.ui.components.callTapped
import com.torrerio.app.ui.components.copyNumber
import com.torrerio.app.ui.components.fillName
import com.torrerio.app.ui.components.PaxToast
import com.torrerio.app.ui.components.liteCard
import com.torrerio.app.ui.components.pageBg
import com.torrerio.app.ui.components.prettyNumber
import com.torrerio.app.ui.components.readable
import com.torrerio.shared.i18n.Lang
import com.torrerio.shared.i18n.Strings

/** Full-screen contact detail: avatar/name summary, favorite star + Edit (top bar), and Call / Message / Copy
 * actions above a Phone row. The name and number are looked up by contact id from the live contact list; the
 * [navName]/[navNumber] route args are only a fallback before the list loads. Back is the top-bar chevron.
 *
 * The header star toggles the favorite through [ContactFormViewModel]. The Edit button is a plain labeled text
 * button ([tr]("edit")). Below the Phone row, "Block this Caller" asks first, then blocks the number
 * through [BlockViewModel]. */
@Composable
fun ContactDetailScreen(
    formVm: ContactFormViewModel,
    contactId: String,
    navName: String,
    navNumber: String,
    favorite: Boolean,
    onBack: () -> Unit,
    onEdit: (name: String, number: String, favorite: Boolean) -> Unit,
    onMessage: (to: String, name: String) -> Unit,
    contactsVm: ContactsViewModel = koinViewModel(),
    blockVm: BlockViewModel = koinViewModel(),
) {
    // The star and the Edit button read this flow rather than the favorite parameter. The
    // parameter only seeds it, so a toggle made here is what Edit receives.
    val fav by formVm.favorite.collectAsStateWithLifecycle()
    // Seed the favorite from the route arg once per contact, so a toggle survives recomposition.
    remember(contactId) { formVm.initFavorite(favorite); 0 }
    // The list starts from whatever the view model already holds. The refresh below updates it,
    // and the name and number shown follow automatically.
    val contacts by contactsVm.contacts.collectAsStateWithLifecycle()
    // Re-fetch the contact list when the screen is shown.
    LaunchedEffect(Unit) { contactsVm.refresh() }
    // Resolve the displayed name/number from the live list; fall back to the route args if the contact isn't there.
    val resolved = contacts.firstOrNull { it.id == contactId }
    // A contact found in the list overrides both route args. The args only show while the list
    // lacks this id, such as before refresh returns or after the contact is gone.
    val liveName = resolved?.name ?: navName
    // This is resolved separately from the name, so each field falls back to its own route arg
    // only when no contact matched.
    val liveNumber = resolved?.number ?: navNumber
    // The context is captured here for the call and copy handlers, which run outside composition.
    val ctx = LocalContext.current
    var askBlock by remember { mutableStateOf(false) }
    // Show each block result once.
    val blockToast by blockVm.toast.collectAsStateWithLifecycle()
    LaunchedEffect(blockToast) {
        val msg = blockToast ?: return@LaunchedEffect
        PaxToast.show(ctx, Strings.t(msg))
        blockVm.consumeToast()
    }

    Column(
        modifier = Modifier.fillMaxSize().pageBg(),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.Start,
    ) {
        // The star and Edit actions capture the resolved name and number, plus the current fav.
        // They do not capture the route args, so a toggle or edit acts on what the screen shows.
        LiteTopBar(onBack, trailing = {
            // Favorite star: outline when off, filled amber when on. Tapping toggles it.
            Box(
                modifier = Modifier.size(44.dp).clip(CircleShape)
                    .clickable { formVm.toggleFavorite(contactId, liveName, liveNumber) },
                contentAlignment = Alignment.Center,
            ) {
                Icon(
                    if (fav) Icons.Filled.Star else Icons.Outlined.StarOutline,
                    contentDescription = tr("cd_favorite"),
                    modifier = Modifier.size(24.dp),
                    tint = if (fav) Color(0xFFF59E0B) else Lite.chevron,
                )
            }
            // Edit: plain labeled text button (Lite.blue) — { name, number, favorite }.
            Text(
                tr("edit"),
                color = Lite.blue,
                fontSize = 16.sp,
                modifier = Modifier
                    .clip(RoundedCornerShape(8.dp))
                    .clickable { onEdit(liveName, liveNumber, fav) }
                    .padding(horizontal = 10.dp, vertical = 10.dp),
            )
        })
        // Only this inner column scrolls, so the top bar with back, star and Edit stays pinned
        // above the content.
        Column(
            modifier = Modifier.fillMaxSize().verticalScroll(rememberScrollState())
                .readable().padding(horizontal = 16.dp).padding(bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
            horizontalAlignment = Alignment.Start,
        ) {
            // Summary leads the page: centered, no card.
            Column(
                Modifier.fillMaxWidth().padding(top = 4.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                // The avatar gets both values so it still has text to draw when the name is blank.
                LiteAvatar(avatarText(liveName, liveNumber), 84.dp)
                Spacer(Modifier.height(12.dp))
                // A blank name, for example an unnamed contact, shows the formatted number as the
                // title instead of an empty line.
                Text(
                    liveName.ifBlank { prettyNumber(liveNumber) },
                    color = Lite.ink,
                    fontSize = 30.sp,
                    fontWeight = FontWeight.Bold,
                )
            }

            // Card-less action row: Call and Copy always; Message only when SMS is open.
            Row(
                Modifier.fillMaxWidth(),
                horizontalArrangement = Arrangement.spacedBy(12.dp, Alignment.CenterHorizontally),
                verticalAlignment = Alignment.Top,
            ) {
                LiteActionButton(
                    Icons.Outlined.Call, tr("call"),
                    Lite.greenSoft, Lite.greenInk,
                ) { callTapped(ctx, liveNumber) }
                // This is checked on each composition, so the Message button can appear or vanish
                // between frames. Call and Copy are always present.
                if (rememberSmsOpen()) {
                    LiteActionButton(
                        Icons.AutoMirrored.Outlined.Message, tr("lite_msg_short"),
                        Lite.blueSoft, Lite.blue,
                    ) { onMessage(liveNumber, liveName) }
                }
                // The clipboard gets the formatted number, matching the Phone row below, while
                // Call dials the unformatted liveNumber.
                LiteActionButton(
                    Icons.Outlined.ContentCopy, tr("lite_copy"),
                    Lite.iconBtn, Lite.iconInk,
                ) { copyNumber(ctx, prettyNumber(liveNumber)) }
            }

            // Phone row on a card.
            Column(
                modifier = Modifier.fillMaxWidth().liteCard(18.dp).padding(horizontal = 16.dp, vertical = 12.dp),
                verticalArrangement = Arrangement.Top,
                horizontalAlignment = Alignment.Start,
            ) {
                Text(
                    tr("lite_phone"),
                    color = Lite.label,
                    fontSize = 13.sp,
                )
                Spacer(Modifier.height(2.dp))
                // This uses the same prettyNumber formatting as the title fallback and the copied
                // text.
                Text(
                    prettyNumber(liveNumber),
                    color = Lite.ink,
                    fontSize = 17.sp,
                )
            }

            // Block row on its own card.
            Text(
                tr("cd_block_caller"),
                color = Lite.red,
                fontSize = 16.sp,
                modifier = Modifier.fillMaxWidth().liteCard(18.dp).clickable { askBlock = true }
                    .padding(horizontal = 16.dp, vertical = 14.dp),
            )
        }
    }

    if (askBlock) {
        val lang = Strings.lang.value
        val cjk = lang == Lang.ZH || lang == Lang.ZH_TW || lang == Lang.JA
        ConfirmDialog(
            title = fillName(tr("cd_block_title"), liveName.ifBlank { prettyNumber(liveNumber) }, cjk),
            message = tr("cd_block_msg"),
            confirmText = tr("cd_block_confirm"),
            onConfirm = { askBlock = false; blockVm.block(liveNumber, liveName.ifBlank { null }) },
            onDismiss = { askBlock = false },
        )
    }
}
