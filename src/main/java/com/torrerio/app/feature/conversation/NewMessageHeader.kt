/*
 * Renders the contacts section header in the New-message list as one translated text item with
 * muted, small semibold styling.
 */
package com.torrerio.app.feature.conversation

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.compose.material3.Text
import com.torrerio.app.ui.components.Lite
import com.torrerio.app.ui.tr

/** Contacts section header in the New-message sheet. */
@Composable
fun LazyItemScope.NewMessageHeader() {
    // The 18dp top and 4dp bottom padding place the label nearer the rows below it than the
    // content above, and the 20dp start padding indents it.
    Text(
        tr("lite_contacts_header"),
        modifier = Modifier.padding(start = 20.dp, top = 18.dp, bottom = 4.dp),
        color = Lite.muted, fontSize = 13.sp, fontWeight = FontWeight.SemiBold,
    )
}
