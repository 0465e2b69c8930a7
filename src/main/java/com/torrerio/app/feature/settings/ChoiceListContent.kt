/*
 * Renders one selectable row for each member of the current line group, with hairlines between
 * rows, and lets the user make that member the default through the view model. Tapping a row calls
 * setDefault. Its callback calls onDismiss only on success and shows a toast in both cases.
 */
package com.torrerio.app.feature.settings

import android.content.Context
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.ui.Modifier
import com.torrerio.app.ui.components.ChoiceRow
import com.torrerio.app.ui.components.Hairline
import com.torrerio.app.ui.components.MemberText
import com.torrerio.app.ui.components.PaxToast
import com.torrerio.shared.i18n.Strings
import com.torrerio.shared.model.LineGroup
import com.torrerio.shared.model.MemberState

internal class ChoiceListContent(
    private val currentGroup: LineGroup,
    private val viewModel: SettingsViewModel,
    private val onDismiss: () -> Unit,
    private val context: Context,
    private val switching: State<Boolean>,
) {

    @Composable
    fun Content(columnScope: ColumnScope) {
        currentGroup.members.forEachIndexed { index, member ->
            if (index > 0) {
                Hairline()
            }
            // The third argument is the negation of switching; reading State.value here makes the
            // rows recompose when it changes.
            ChoiceRow(
                member.isDefault,
                {
                    // A null result means the default was changed successfully.
                    viewModel.setDefault(member) { error ->
                        if (error == null) {
                            onDismiss()
                        }
                        // On failure the error text itself is shown, and on success the localized
                        // group_default_done message.
                        PaxToast.show(context, error ?: Strings.t("group_default_done"))
                    }
                },
                !switching.value,
            ) {
                // The last flag is true for every member whose state is anything other than
                // STANDBY.
                MemberText(member, Modifier.weight(1f), false, member.state != MemberState.STANDBY)
            }
        }
    }
}
