/*
 * A settings page for choosing the app language through the shared Strings object. The first row
 * follows the phone's language, and one row follows for each entry of Strings.languages().
 * Collecting Strings.lang and Strings.followSystem lets the check marks follow those flows.
 */
package com.torrerio.app.feature.settings

import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.torrerio.app.ui.components.Hairline
import com.torrerio.app.ui.components.Lite
import com.torrerio.app.ui.components.LiteTopBar
import com.torrerio.app.ui.components.liteCard
import com.torrerio.app.ui.components.pageBg
import com.torrerio.app.ui.components.readable
import com.torrerio.app.ui.tr
import com.torrerio.shared.i18n.Strings
import java.util.Locale

/** Language picker: follow the phone's language, or one of the offered languages. */
@Composable
fun LanguageScreen(onBack: () -> Unit) {
    val lang by Strings.lang.collectAsStateWithLifecycle()
    val followSystem by Strings.followSystem.collectAsStateWithLifecycle()

    Column(modifier = Modifier.fillMaxSize().pageBg()) {
        LiteTopBar(onBack, tr("lang_title"))
        Column(
            modifier = Modifier.fillMaxWidth().readable().padding(horizontal = 16.dp).padding(top = 4.dp)
                .liteCard(18.dp),
        ) {
            // The phone's language is read when tapped, the same way the app reads it at start.
            LangRow(tr("lang_system"), followSystem) { Strings.followSystem(Locale.getDefault().toLanguageTag()) }
            // A language row is checked only when followSystem is off and it equals the chosen
            // language. So while the phone's language is followed, only the first row is checked,
            // even if lang matches a listed language.
            Strings.languages().forEach { l ->
                Hairline(Modifier.padding(start = 16.dp))
                LangRow(l.label, !followSystem && lang == l) { Strings.setLang(l) }
            }
        }
    }
}

/** One selectable language row with a check mark when selected. */
@Composable
private fun LangRow(title: String, selected: Boolean, onClick: () -> Unit) {
    // Role.RadioButton marks the row for accessibility as one choice in a set, and the 56dp
    // minimum height keeps a full-size tap target.
    Row(
        modifier = Modifier.fillMaxWidth().heightIn(min = 56.dp)
            .clickable(role = Role.RadioButton, onClick = onClick)
            .padding(horizontal = 16.dp, vertical = 10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(title, modifier = Modifier.weight(1f), color = Lite.ink, fontSize = 16.sp)
        // The check icon is decorative (no content description) and is drawn only on the selected
        // row.
        if (selected) {
            Icon(Icons.Filled.Check, contentDescription = null, modifier = Modifier.size(20.dp), tint = Lite.blue)
        }
    }
}
