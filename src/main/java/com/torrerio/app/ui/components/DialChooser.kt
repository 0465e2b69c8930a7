package com.torrerio.app.ui.components

import com.torrerio.shared.model.CallLogEntry
import com.torrerio.shared.model.GroupMember
import com.torrerio.shared.model.MemberState
import com.torrerio.shared.repository.LineRepository
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/**
 * App-wide chooser for which line dials a number. Call sites do
 * `DialChooser.open(dest, leaseId, members, lineRepo)` and observe [ask].
 *
 * The preselect is this number's last-used line from call history, falling
 * back to the default/first STANDBY line. Opening is synchronous; a later
 * [LineRepository.lastLine] lookup refines the selection unless the user
 * already touched it.
 */
internal object DialChooser {
    /**
     * touched marks a user pick, which the async lastLine refinement must not override. picked is
     * a line oid, or null when no STANDBY line exists.
     */
    data class Ask(
        val dest: String,
        val leaseId: String?,
        val picked: Long?,
        val touched: Boolean = false,
    )

    private val _ask = MutableStateFlow<Ask?>(null)

    /** The pending dial awaiting a line choice, or null. */
    val ask = _ask.asStateFlow()

    /**
     * SupervisorJob keeps one failed lookup from cancelling the scope for later opens. Main runs
     * the StateFlow update alongside UI pick and close calls.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main)

    /**
     * Number key of a peer → line number of the call that used a line,
     * derived from call history. Refreshed via [remember].
     */
    private val lastUsed = ConcurrentHashMap<String, String>()

    /** Records the line last used per number from call [history]. */
    fun remember(history: List<CallLogEntry>) {
        for (e in history.asReversed()) { // reversed so earlier entries in history win
            val line = e.lineNumber ?: continue
            lastUsed[numberKey(e.peerNumber)] = line
        }
    }

    /**
     * Ask before dialling [dest] via a group's [lines]. Preselects the
     * line last used to place a call to this number (while it's STANDBY),
     * else the default / first STANDBY; then refines once to the line
     * reported by [LineRepository.lastLine] if it is one of the STANDBY lines.
     */
    fun open(
        dest: String,
        leaseId: String?,
        lines: List<GroupMember>,
        lineRepo: LineRepository,
    ) {
        // Only STANDBY lines are eligible. If there are none, initial is null and nothing is
        // preselected.
        val standby = lines.filter { it.state == MemberState.STANDBY }
        val usedE164 = lastUsed[numberKey(dest)]
        val usedOid =
            usedE164?.let { e -> standby.firstOrNull { it.e164 == e }?.oid }
        val initial =
            usedOid
                ?: standby.firstOrNull { it.isDefault }?.oid
                ?: standby.firstOrNull()?.oid
        _ask.value = Ask(dest, leaseId, initial)

        scope.launch {
            // A failed or null lookup keeps the initial preselect.
            val last = lineRepo.lastLine(dest).getOrNull() ?: return@launch
            // Discard the result if the chooser was closed, reopened for another dest, or the user
            // already picked a line.
            _ask.update { a ->
                if (a != null && a.dest == dest && !a.touched && standby.any { it.oid == last }) {
                    a.copy(picked = last)
                } else {
                    a
                }
            }
        }
    }

    fun pick(oid: Long) {
        // Does nothing when no dial is pending.
        _ask.update { it?.copy(picked = oid, touched = true) }
    }

    fun close() {
        _ask.value = null
    }
}
