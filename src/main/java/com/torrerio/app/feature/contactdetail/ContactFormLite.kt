/*
 * Draws a contact-editing screen that holds no text state of its own: each keystroke goes out
 * through onName or onPhone, and the fields show only the values the caller passes back in. One
 * flag, recomputed from those values on every recomposition, sets both the Done color and whether
 * Done takes taps. Under the fixed header, a scrolling column stacks the avatar, a card of two
 * FormRow inputs split by a hairline, and then the caller's own content. Each FormRow lays a hint
 * text under a borderless single-line field.
 */
package com.torrerio.app.feature.contactdetail

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.imePadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torrerio.app.ui.components.Lite
import com.torrerio.app.ui.components.avatarText
import com.torrerio.app.ui.components.Hairline
import com.torrerio.app.ui.components.LiteAvatar
import com.torrerio.app.ui.components.liteCard
import com.torrerio.app.ui.components.pageBg
import com.torrerio.app.ui.components.readable
import com.torrerio.app.ui.tr

/**
 * Contact form with a Cancel / [title] / Done header, an avatar, and a
 * card of Name + Phone rows. Extra sections go in the [content] slot,
 * below the card. Done enables only when both name and phone are non-blank.
 */
@Composable
fun LiteContactForm(
    title: String,
    name: String,
    onName: (String) -> Unit,
    phone: String,
    onPhone: (String) -> Unit,
    onCancel: () -> Unit,
    onDone: () -> Unit,
    content: @Composable ColumnScope.() -> Unit = {},
) {
    // Because of isNotBlank, a name such as "   " counts as empty, so whitespace-only input keeps
    // Done disabled.
    val canDone = name.isNotBlank() && phone.isNotBlank()

    // imePadding adds the soft keyboard's inset to this outer column, so the header and the scroll
    // area stay above the keyboard.
    Column(Modifier.fillMaxSize().pageBg().imePadding()) {
        // Header: Cancel · title · Done
        Box(
            Modifier
                .statusBarsPadding()
                .readable()
                .height(52.dp),
        ) {
            // The clip comes before clickable, so the press ripple stays inside the 8.dp rounded
            // shape. The padding comes after clickable, so it sits inside the tappable area and
            // makes the target bigger than the text.
            Text(
                tr("cancel"), color = Lite.blue, fontSize = 16.sp,
                modifier = Modifier
                    .align(Alignment.CenterStart)
                    .clip(RoundedCornerShape(8.dp))
                    .clickable(onClick = onCancel)
                    .padding(horizontal = 16.dp, vertical = 10.dp),
            )
            Text(
                title,
                color = Lite.ink, fontSize = 17.sp, fontWeight = FontWeight.Bold,
                modifier = Modifier.align(Alignment.Center),
            )
            // When canDone is false, clickable(enabled = false) ignores taps, and the color is the
            // only visible cue, so both must keep reading the same flag.
            Text(
                tr("done"),
                color = if (canDone) Lite.blue else Lite.chevron,
                fontSize = 16.sp, fontWeight = FontWeight.SemiBold,
                modifier = Modifier
                    .align(Alignment.CenterEnd)
                    .clip(RoundedCornerShape(8.dp))
                    .clickable(enabled = canDone, onClick = onDone)
                    .padding(horizontal = 16.dp, vertical = 10.dp),
            )
        }

        // Column measures this child after the 52.dp header, so fillMaxSize gets only the height
        // that is left. The content scrolls when it is taller than that. The two padding calls add
        // up to 16.dp on each side, 8.dp on top and 24.dp at the bottom.
        Column(
            Modifier
                .fillMaxSize()
                .verticalScroll(rememberScrollState())
                .readable()
                .padding(horizontal = 16.dp)
                .padding(top = 8.dp, bottom = 24.dp),
            verticalArrangement = Arrangement.spacedBy(16.dp),
        ) {
            // Avatar built from the current name and phone.
            Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
                // Built from the live name and phone, so the avatar changes as the user types.
                LiteAvatar(avatarText(name, phone), 84.dp)
            }

            // Name + phone card.
            Column(Modifier.fillMaxWidth().liteCard(18.dp)) {
                FormRow(
                    label = tr("lite_name"), value = name, onValueChange = onName,
                    hint = tr("lite_name_hint"),
                    keyboardType = KeyboardType.Text,
                )
                // The 16.dp start inset matches FormRow's horizontal padding, so the divider lines
                // up with the labels.
                Hairline(Modifier.padding(start = 16.dp))
                FormRow(
                    label = tr("lite_phone"), value = phone, onValueChange = onPhone,
                    hint = tr("lite_phone_hint"),
                    keyboardType = KeyboardType.Phone,
                )
            }
            // The content runs in this column's ColumnScope, so its children get the same 16.dp
            // spacing and scroll with the form.
            content()
        }
    }
}

/**
 * Each row gives its label a fixed 64.dp width, so both fields start at the same x. The field
 * takes the rest of the width through weight(1f). The minimum height of 52.dp matches the header's
 * height.
 */
@Composable
private fun FormRow(
    label: String, value: String, onValueChange: (String) -> Unit,
    hint: String, keyboardType: KeyboardType,
) {
    Row(
        Modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .padding(horizontal = 16.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(label, color = Lite.ink, fontSize = 16.sp, modifier = Modifier.width(64.dp))
        Box(Modifier.weight(1f), contentAlignment = Alignment.CenterStart) {
            // The check is isEmpty, not isBlank, so a single typed space hides the hint. The hint
            // and the field share the CenterStart alignment and the 16.sp size, so the hint sits
            // where typed text begins.
            if (value.isEmpty()) {
                Text(hint, color = Lite.chevron, fontSize = 16.sp)
            }
            // keyboardType only picks the soft keyboard layout. Whatever text is entered still
            // reaches onValueChange unchanged.
            BasicTextField(
                value = value, onValueChange = onValueChange,
                singleLine = true,
                textStyle = TextStyle(color = Lite.ink, fontSize = 16.sp),
                keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}
