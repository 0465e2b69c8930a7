/*
 * Renders one voicemail row of a lazy list by index. It looks up the contact name by the
 * normalized peer number and passes play, call and open callbacks into VoicemailRow. An entry with
 * a null voicemailId is never shown as playing, even when playing is also null.
 */
package com.torrerio.app.feature.voicemail

import android.content.Context
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import com.torrerio.shared.model.GroupMember
import androidx.compose.runtime.remember
import com.torrerio.app.ui.components.callTapped
import com.torrerio.app.ui.components.lineNote
import com.torrerio.app.ui.components.numberKey
import com.torrerio.shared.model.CallLogEntry

internal class VoicemailItemContent(
    private val items: List<CallLogEntry>,
    private val names: Map<String, String>,
    private val ctx: Context,
    private val vm: VoicemailsViewModel,
    private val onOpenCall: (String, String) -> Unit,
    private val playing: String?,
    private val pick: String?,
    private val groupLines: List<GroupMember>,
) {
    @Composable
    operator fun invoke(
        scope: LazyItemScope,
        i: Int,
    ) {
        val e = items[i]
        val contact = names[numberKey(e.peerNumber)]
        val isPlaying = e.voicemailId != null && playing == e.voicemailId
        val lineNumber = e.lineNumber
        // The line number is shown only when the entry has one, there is more than one group line
        // and pick is null.
        val tapLine = if (lineNumber != null && groupLines.size > 1 && pick == null) lineNumber else null
        val lineNote = lineNote(groupLines, e.lineNumber)
        // The callbacks are remembered per entry, so recomposition keeps the same lambda instances
        // while their keys stay unchanged.
        val onPlay = remember(ctx, vm, e) { { play(ctx, vm, e) } }
        val onCall = remember(ctx, e) { { callTapped(ctx, e.peerNumber) } }
        val onOpen = remember(onOpenCall, e) { { onOpenCall(e.peerNumber, e.at) } }
        VoicemailRow(
            entry = e,
            name = contact,
            playing = isPlaying,
            onPlay = onPlay,
            onCall = onCall,
            onOpen = onOpen,
            footerLabel = tapLine,
            footerValue = lineNote,
        )
    }
}
