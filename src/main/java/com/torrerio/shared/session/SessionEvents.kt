package com.torrerio.shared.session

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Cross-platform "session ended" broadcast, so the UI layer can react to any session expiry.
 *
 * Emits the typed reason code as the discriminant; an interactive sign-out (`session_logout`) is
 * intentionally NOT broadcast. A StateFlow holds the latest reason, and a late/duplicate observer
 * re-reads the current value; the observer [acknowledges][consume] it so a later expiry re-triggers
 * cleanly.
 */
object SessionEvents {
    /**
     * Null means no unacknowledged ended session.
     */
    private val _ended = MutableStateFlow<String?>(null)
    val ended: StateFlow<String?> = _ended.asStateFlow()

    /** Publishes the reason code. `session_logout` no-ops. */
    fun signedOut(code: String) {
        // StateFlow ignores a value equal to the current one, so a repeated code re-emits only
        // after consume() has reset this to null.
        if (code != "session_logout") _ended.value = code
    }

    /** Observer acknowledges the reason so the next ended session triggers a fresh transition. */
    fun consume() {
        _ended.value = null
    }
}
