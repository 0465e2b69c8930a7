/*
 * Holds the number list, an activation busy flag and the last activation error as read-only flows
 * backed by private mutable ones. Creating the view model starts a load. A successful activation
 * reloads by calling refresh, so the list passes through Loading again.
 */
package com.torrerio.app.feature.numbers

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.torrerio.app.ui.UiState
import com.torrerio.shared.model.PhoneNumber
import com.torrerio.shared.repository.NumberRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Loads the user's numbers into a `UiState<List<PhoneNumber>>`,
 * and exposes a one-shot `activateRandom()` that refreshes the list on success.
 */
class NumbersViewModel(
    private val numbers: NumberRepository,
) : ViewModel() {

    private val _state = MutableStateFlow<UiState<List<PhoneNumber>>>(UiState.Idle)
    val state: StateFlow<UiState<List<PhoneNumber>>> = _state.asStateFlow()

    /** True while `activateRandom()` is in flight. */
    private val _activating = MutableStateFlow(false)
    val activating: StateFlow<Boolean> = _activating.asStateFlow()

    /** User-facing error string from the last activate call, or null. */
    private val _activateError = MutableStateFlow<String?>(null)
    val activateError: StateFlow<String?> = _activateError.asStateFlow()

    init { refresh() }

    fun refresh() {
        // Loading is set before the coroutine is launched, so observers see it before any result
        // arrives.
        _state.value = UiState.Loading
        viewModelScope.launch {
            numbers.myNumbers()
                .onSuccess { _state.value = UiState.Success(it) }
                .onFailure { _state.value = UiState.Error(it.message ?: "Failed to load numbers") }
        }
    }

    /** Activates a random number; on success, refresh list. */
    fun activateRandom() {
        // A call made while one is in flight returns at once and starts no second request.
        if (_activating.value) return
        _activating.value = true
        // Clears the earlier error so it is not shown during the new attempt.
        _activateError.value = null
        viewModelScope.launch {
            numbers.activateRandom()
                .onSuccess {
                    // Refresh to pick up the new number.
                    refresh()
                }
                .onFailure {
                    // The fixed text is used when the exception carries no message.
                    _activateError.value = it.message ?: "Activation failed"
                }
            // The flag is reset after either outcome. On success, refresh has only launched its
            // own coroutine, so the flag can turn false before the reloaded list arrives.
            _activating.value = false
        }
    }

    /** Clears the last activation error. */
    fun clearActivateError() { _activateError.value = null }
}
