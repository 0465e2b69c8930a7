/*
 * Holds the dialer screen's state in one StateFlow: the typed digits, the user's numbers and the
 * lease to call from, call history, and an error message. The first state is built at once from
 * repository caches. Then init launches network refreshes of numbers and history, which overwrite
 * that state only on success. Dialing, hangup and voicemail updates run on viewModelScope through
 * CallController and VoiceRepository. Failed loads are dropped silently, while a failed dial sets
 * error, and history reloads after the current call reaches ENDED.
 */
package com.torrerio.app.feature.dialer

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.torrerio.app.ui.components.DialChooser
import com.torrerio.shared.model.Call
import com.torrerio.shared.model.CallLogEntry
import com.torrerio.shared.model.CallState
import com.torrerio.shared.model.PhoneNumber
import com.torrerio.shared.repository.NumberRepository
import com.torrerio.shared.repository.VoiceRepository
import com.torrerio.shared.state.CallController
import kotlinx.coroutines.delay
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Drives Dialer / call history / my-numbers. */
class DialerViewModel(
    private val numbers: NumberRepository,
    private val callController: CallController,
    private val voice: VoiceRepository,
) : ViewModel() {

    data class State(
        val dialed: String = "",
        val myNumbers: List<PhoneNumber> = emptyList(),
        val selectedLeaseId: String? = null,
        val callHistory: List<CallLogEntry> = emptyList(),
        /** True once rows exist (cached or server) — UI shows rows instead of a blocking spinner. */
        val historyLoaded: Boolean = false,
        /** A live history fetch succeeded this session (not just cache). */
        val historyFresh: Boolean = false,
        val error: String? = null,
    )

    private val _state = MutableStateFlow(
        run {
            // Last-known history from cache; loadHistory refreshes it below.
            val cachedHistory = voice.cachedHistory()
            /**
             * A missing cache gives an empty list, so selectedLeaseId stays null until
             * loadMyNumbers succeeds.
             */
            val cachedNumbers = numbers.cachedMyNumbers().orEmpty()
            /**
             * historyLoaded tells a missing cache (null, so a spinner) apart from a cached empty
             * list, which counts as loaded.
             */
            State(
                myNumbers = cachedNumbers,
                selectedLeaseId = cachedNumbers.firstOrNull()?.leaseId,
                callHistory = cachedHistory.orEmpty(),
                historyLoaded = cachedHistory != null,
            )
        },
    )

    val state: StateFlow<State> = _state.asStateFlow()

    /** Current call, or null. */
    val currentCall: StateFlow<Call?> = callController.currentCall
        .stateIn(viewModelScope, SharingStarted.WhileSubscribed(5_000), null)

    init {
        loadMyNumbers()
        loadHistory()
        // Refresh the call log the moment a call ends so it shows without a reopen.
        viewModelScope.launch {
            callController.currentCall.collect { c ->
                if (c?.state == CallState.ENDED) {
                    // Each ENDED emission waits 1.5 s and then reloads; collect handles emissions
                    // one at a time, so later ones queue behind this delay.
                    delay(1_500)
                    loadHistory()
                }
            }
        }
    }

    // ── Call history ──────────────────────────────────────────────────────────

    internal fun loadHistory() {
        viewModelScope.launch {
            // Only success updates state; on failure the cached rows stay and historyFresh remains
            // false.
            voice.history().onSuccess { entries ->
                _state.update { it.copy(callHistory = entries, historyLoaded = true, historyFresh = true) }
                DialChooser.remember(entries)
            }
        }
    }

    fun refreshHistory() = loadHistory()

    fun markVoicemailRead(id: String) {
        // The row is marked read locally before the server call, and that call's result is
        // ignored, so the UI never rolls back.
        _state.update { s ->
            s.copy(callHistory = s.callHistory.map { if (it.voicemailId == id) it.copy(voicemailRead = true) else it })
        }
        viewModelScope.launch { voice.markVoicemailRead(id) }
    }

    // ── My numbers (ownership) ───────────────────────────────────────────────

    private fun loadMyNumbers() {
        viewModelScope.launch {
            // An existing selection is kept. For example, a lease chosen from the cache survives
            // the refresh, and only a null selection takes the list's first lease.
            numbers.myNumbers().onSuccess { list ->
                _state.update { s ->
                    s.copy(myNumbers = list, selectedLeaseId = s.selectedLeaseId ?: list.firstOrNull()?.leaseId)
                }
            }
        }
    }

    // ── Dialing ──────────────────────────────────────────────────────────────

    fun press(key: String) = _state.update { it.copy(dialed = it.dialed + key, error = null) }
    /**
     * dropLast on an empty string returns an empty string, so backspace on nothing is a no-op.
     */
    fun backspace() = _state.update { it.copy(dialed = it.dialed.dropLast(1)) }
    fun clearDialed() = _state.update { it.copy(dialed = "") }

    fun selectFrom(leaseId: String) = _state.update { it.copy(selectedLeaseId = leaseId) }

    fun call() {
        val s = _state.value
        val lease = s.selectedLeaseId
        // Blank input is checked before the lease, so with neither present the user sees the
        // number prompt.
        if (s.dialed.isBlank()) { _state.update { it.copy(error = "Enter a number to call") }; return }
        if (lease == null) { _state.update { it.copy(error = "Activate a number to call from") }; return }
        viewModelScope.launch {
            // Uses the snapshot taken on entry, so digits typed after call() don't change this
            // dial.
            runCatching { callController.dial(normalize(s.dialed), lease) }
                .onFailure { e -> _state.update { it.copy(error = e.message ?: "Call failed") } }
        }
    }

    /**
     * Any hangup failure is swallowed and never reaches error.
     */
    fun hangup() { viewModelScope.launch { runCatching { callController.hangup() } } }

    /** Normalize a typed/pasted number to E.164. Strips formatting; NANP 10-digit assumes +1. */
    private fun normalize(raw: String): String {
        val digits = raw.filter { it.isDigit() }
        val hadPlus = raw.startsWith("+")
        // "(555) 123-4567" has ten digits and becomes "+15551234567"; "+44 20 7946" keeps its plus
        // as "+44207946". Any input other than ten digits without a plus ends up as a plus
        // followed by its digits.
        return when {
            hadPlus -> "+$digits"
            digits.length == 10 -> "+1$digits"
            digits.length == 11 && digits.startsWith("1") -> "+$digits"
            else -> "+$digits"
        }
    }
}
