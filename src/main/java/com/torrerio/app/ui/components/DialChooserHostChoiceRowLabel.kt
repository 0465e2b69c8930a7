/*
 * Shows a member's text filling the row's remaining width, styled as expired when the line is not
 * usable.
 */
package com.torrerio.app.ui.components

import androidx.compose.foundation.layout.RowScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import com.torrerio.shared.model.GroupMember

@Composable
internal fun RowScope.DialChooserHostChoiceRowLabel(member: GroupMember, ok: Boolean) {
    MemberText(member, Modifier.weight(1f), expired = !ok)
}
