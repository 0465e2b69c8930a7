package com.torrerio.app.feature.messages

import android.content.Context
import com.torrerio.app.ui.components.PaxToast
import com.torrerio.app.ui.components.tenDigits
import com.torrerio.shared.repository.MessageRepository
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableSharedFlow
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharedFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asSharedFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch
import org.koin.java.KoinJavaComponent

/**
 * Unread SMS total for the Messages tab badge, the arrival signal that reloads open lists and
 * threads, and the marker of the conversation on screen. Process-wide, like [SmsOpen].
 */
object SmsUnread {
    /** An SMS from [peer] arrived on our [line] (null when the push names no line). */
    class Arrived(val peer: String, val line: String?)

    /** The conversation on screen; compared by identity, so each screen clears only its own. */
    class Open(val peer: String, val line: String?)

    private val _count = MutableStateFlow(0)
    val count: StateFlow<Int> = _count.asStateFlow()

    private val _arrived = MutableSharedFlow<Arrived>(extraBufferCapacity = 16)
    val arrived: SharedFlow<Arrived> = _arrived.asSharedFlow()

    @Volatile
    var open: Open? = null

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)

    private fun repo(): MessageRepository = KoinJavaComponent.get(MessageRepository::class.java)

    /** Re-reads the unread total from the server; a failure keeps the last count. */
    fun refresh() {
        scope.launch { repo().unreadCount().onSuccess { _count.value = it } }
    }

    /** Marks the thread with [peer] on [line] read and takes the server's new total. */
    fun markRead(peer: String, line: String?) {
        scope.launch { repo().markRead(peer, line).onSuccess { _count.value = it } }
    }

    /** Signed out: nothing is unread and no conversation is open. */
    fun clear() {
        _count.value = 0
        open = null
    }

    /** A conversation was deleted; [count] is the server's unread total after the delete. */
    fun conversationDeleted(ctx: Context, peer: String, line: String?, count: Int) {
        _count.value = count
    }

    /**
     * A new_sms push while the app runs: lists and the open thread reload; the open
     * conversation is marked read at once, any other one raises the badge and shows the
     * push's text.
     */
    fun arrivedInForeground(ctx: Context, peer: String, line: String?, pushTitle: String?, pushBody: String?) {
        _arrived.tryEmit(Arrived(peer, line))
        val o = open
        val isOpen = o != null && tenDigits(o.peer) == tenDigits(peer) &&
            (line == null || o.line == null || tenDigits(o.line) == tenDigits(line))
        if (isOpen) {
            markRead(peer, o?.line ?: line)
        } else {
            refresh()
            // Pushes arrive off the main thread; the toast is shown on it.
            if (pushBody != null) scope.launch(Dispatchers.Main) {
                PaxToast.show(ctx, listOfNotNull(pushTitle, pushBody).joinToString("\n"))
            }
        }
    }
}
