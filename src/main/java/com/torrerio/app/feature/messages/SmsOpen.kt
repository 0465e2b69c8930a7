package com.torrerio.app.feature.messages

import com.torrerio.shared.repository.SmsRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * "Is SMS open?" — whether at least one SMS line is open for this account.
 *
 * App-process-scoped singleton so every caller shares one state instead of
 * each fetching on its own. refresh() is TTL-cooled (60 s) unless force is
 * set, and the Mutex serializes concurrent callers, so non-forced waiters
 * queued behind a fetch see its fresh result and skip. On success the state
 * is re-decided; on failure a known state is kept and an unknown one becomes
 * false.
 */
object SmsOpen {
    private var askedAt = 0L
    val state = MutableStateFlow<Boolean?>(null) // null = not yet checked
    private val lock = Mutex()

    suspend fun refresh(sms: SmsRepository, force: Boolean) {
        // Serialize concurrent callers into one in-flight fetch.
        lock.withLock {
            // Taken inside the lock, so a queued caller measures age against the fetch that just
            // finished.
            val now = System.currentTimeMillis()
            // Results under 60 s old are reused; a null state fetches even without force.
            if (!force && state.value != null && now - askedAt < 60_000L) return
            sms.openLines().onSuccess {
                state.value = it.isNotEmpty()
                // Stamped only on success, so after a failure the next call fetches again.
                askedAt = now
            }.onFailure { if (state.value == null) state.value = false }
        }
    }

    /** Forget the cached state. */
    fun reset() { state.value = null; askedAt = 0 }
}
