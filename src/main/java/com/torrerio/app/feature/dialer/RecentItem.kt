/*
 * Builds one row of the recent calls list from a call log entry and its merged card, with the
 * contact name, the line and voicemail playback state.
 */
package com.torrerio.app.feature.dialer

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import com.torrerio.app.calling.VoicemailPlayer
import com.torrerio.app.ui.components.MergedCall
import com.torrerio.app.ui.components.callTapped
import com.torrerio.app.ui.components.lineNote
import com.torrerio.app.ui.components.numberKey
import com.torrerio.shared.model.CallLogEntry
import com.torrerio.shared.model.GroupMember
import com.torrerio.shared.model.PhoneNumber

@Composable
internal fun LazyItemScope.RecentItem(
    entry: CallLogEntry,
    card: MergedCall,
    names: Map<String, String?>,
    me: PhoneNumber?,
    onOpenCall: (String, String) -> Unit,
    ctx: Context,
    viewModel: DialerViewModel,
    groupLines: List<GroupMember>,
    lineFilter: MutableState<String?>,
    playing: String?,
) {
    // The line label uses the entry's line, else the user's own number, and shows only if one is
    // known, the group has more than one line and no filter is set; e.g. three lines and no filter
    // shows it.
    RecentRow(
        entry,
        count = card.count,
        name = names[numberKey(entry.peerNumber)],
        lineName = if (entry.lineNumber ?: me?.e164 == null ||
            groupLines.size <= 1 || lineFilter.value != null) null else entry.lineNumber ?: me?.e164,
        lineNumber = lineNote(groupLines, entry.lineNumber ?: me?.e164),
        onClick = { onOpenCall(entry.peerNumber, entry.at) },
        onLongClick = { callTapped(ctx, entry.peerNumber) },
        isPlaying = entry.voicemailId != null && playing == entry.voicemailId,
        onPlayToggle = {
            entry.voicemailId?.let {
                VoicemailPlayer.toggle(ctx, it)
                // Only an unread voicemail is marked read, so replaying one does not call
                // markVoicemailRead again.
                if (!entry.voicemailRead) viewModel.markVoicemailRead(it)
            }
        },
    )
}
