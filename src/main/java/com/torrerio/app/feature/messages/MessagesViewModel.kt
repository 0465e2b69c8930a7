package com.torrerio.app.feature.messages

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.torrerio.app.ui.UiState
import com.torrerio.app.ui.components.inThread
import com.torrerio.shared.model.Message
import com.torrerio.shared.model.PhoneNumber
import com.torrerio.shared.repository.MessageRepository
import com.torrerio.shared.repository.NumberRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Messages inbox.
 *  Offline-first: cached feed paints instantly, then revalidates.
 */
class MessagesViewModel(
    private val messages: MessageRepository,
    private val numbers: NumberRepository,
) : ViewModel() {
    /**
     * Seeded from the cache so a Success paints before the network call; refresh() relies on that
     * to skip the spinner.
     */
    private val _state = MutableStateFlow<UiState<List<Message>>>(
        messages.cached()?.let { UiState.Success(it) } ?: UiState.Idle,
    )
    val state: StateFlow<UiState<List<Message>>> = _state.asStateFlow()

    /** From-number picker data. */
    data class NumberState(
        val myNumbers: List<PhoneNumber> = emptyList(),
        val selectedLeaseId: String? = null,
    )

    /**
     * The first cached number is preselected so the picker has a from-line before myNumbers()
     * returns.
     */
    private val _numbers = MutableStateFlow(
        numbers.cachedMyNumbers()?.let { NumberState(it, it.firstOrNull()?.leaseId) } ?: NumberState(),
    )
    val numbers_ = _numbers.asStateFlow()

    init { refresh(); loadNumbers() }

    fun refresh() {
        // Offline-first: only show the full-screen spinner when nothing is
        // cached. If inbox data is already on screen, a failed reload keeps it
        // instead of switching to the error state.
        if (_state.value !is UiState.Success) _state.value = UiState.Loading
        viewModelScope.launch {
            messages.messages().onSuccess { _state.value = UiState.Success(it) }.onFailure {
                if (_state.value !is UiState.Success) {
                    _state.value = UiState.Error(it.message ?: "toast_load_messages_failed")
                }
            }
        }
    }

    private fun loadNumbers() {
        viewModelScope.launch {
            // An existing selection wins; the first lease is picked only when none is set. A
            // failure leaves the cached list as is.
            numbers.myNumbers().onSuccess { list ->
                _numbers.update { it.copy(myNumbers = list, selectedLeaseId = it.selectedLeaseId ?: list.firstOrNull()?.leaseId) }
            }
        }
    }

    fun selectFrom(leaseId: String) { _numbers.update { it.copy(selectedLeaseId = leaseId) } }

    /**
     * Delete a conversation. On success, drop the [upTo] boundary (all
     * messages of that thread with id ≤ upTo; the whole thread if upTo is not
     * numeric) from the local Success list, then call [onDone] with the server
     * count (or null on failure). We track by message id, not "everything
     * currently in the thread": a message that arrived mid-delete survives
     * until the next refresh.
     */
    fun deleteConversation(peer: String, line: String, upTo: String, onDone: (Int?) -> Unit) {
        viewModelScope.launch {
            messages.deleteConversation(peer, line, upTo).onSuccess { count ->
                val boundary = upTo.toLongOrNull()
                // State is read after the delete returns, so messages loaded by a refresh in the
                // meantime are filtered too.
                val current = _state.value
                if (current is UiState.Success) {
                    _state.value = UiState.Success(current.data.filterNot {
                        // A null boundary drops the whole thread; otherwise ids at or below it go,
                        // and a non-numeric id is dropped as if inside.
                        inThread(it, line, peer) && (boundary == null || (it.id.toLongOrNull()?.let { id -> id <= boundary } ?: true))
                    })
                }
                onDone(count)
            }.onFailure { onDone(null) }
        }
    }
}
