/*
 * A dialog that picks the default number of the current line group, reading the groups and the
 * switching flag from SettingsViewModel. It returns before drawing anything when no group is
 * marked current. It hands the group, the model, the dismiss callback, the context and the
 * switching state to ChoiceListContent, which draws the choices.
 */
package com.torrerio.app.feature.settings

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.torrerio.app.ui.components.ChoiceList
import com.torrerio.app.ui.components.DialogText
import com.torrerio.app.ui.components.Lite
import com.torrerio.app.ui.components.PaxDialog
import com.torrerio.app.ui.tr
import org.koin.compose.viewmodel.koinViewModel

/**
 * Picks the default number of the current line group: tapping a member makes it the default
 * ([ChoiceListContent]); the button closes without a change. Shows nothing without a current group.
 */
@Composable
fun DefaultNumberDialog(onDismiss: () -> Unit, viewModel: SettingsViewModel = koinViewModel()) {
    val groups by viewModel.groups.collectAsStateWithLifecycle()
    // switching is kept as a State object instead of a delegated value, so the same State can be
    // passed to ChoiceListContent.
    val switching = viewModel.switching.collectAsStateWithLifecycle()
    // The first group flagged current is used; the dialog closes when this returns early.
    val currentGroup = groups.firstOrNull { it.current } ?: return
    val ctx = LocalContext.current
    PaxDialog(
        title = tr("group_default"),
        onDismiss = onDismiss,
        confirmText = tr("lite_cancel"),
        onConfirm = onDismiss,
        isBusy = switching.value,
    ) {
        DialogText(tr("group_default_hint"), color = Lite.muted, size = 13)
        Spacer(Modifier.height(14.dp))
        ChoiceList { ChoiceListContent(currentGroup, viewModel, onDismiss, ctx, switching).Content(this) }
    }
}
