/*
 * Keeps the blocked-numbers list as a UiState flow filled from NumberExtrasRepository, and blocks
 * or unblocks numbers through the same repository. load moves the state from Loading to Success or
 * Error. add and unblock report results through the caller's toast callback, and after a success
 * they call load again so the list is fetched anew.
 */
package com.torrerio.app.feature.blocked

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.torrerio.app.ui.UiState
import com.torrerio.shared.i18n.Strings
import com.torrerio.shared.model.BlockedNumber
import com.torrerio.shared.repository.NumberExtrasRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** Blocked-numbers list. */
class BlockedNumbersViewModel(private val extras: NumberExtrasRepository) : ViewModel() {

    /**
     * Starts as Idle, so the screen shows nothing until load is first called.
     */
    private val _state = MutableStateFlow<UiState<List<BlockedNumber>>>(UiState.Idle)
    val state: StateFlow<UiState<List<BlockedNumber>>> = _state.asStateFlow()

    fun load() {
        _state.value = UiState.Loading
        viewModelScope.launch {
            extras.blocked()
                .onSuccess { _state.value = UiState.Success(it) }
                .onFailure { _state.value = UiState.Error(it.message ?: Strings.t("blocked_err_load")) }
        }
    }

    fun add(number: String, onToast: (String) -> Unit) {
        // Input " 555 " is trimmed to "555". That value is sent to the repository, and it replaces
        // "{n}" in the success toast.
        val n = number.trim()
        // Blank or whitespace-only input shows a toast and never reaches the repository.
        if (n.isEmpty()) { onToast(Strings.t("blocked_err_enter")); return }
        viewModelScope.launch {
            extras.block(n)
                .onSuccess { onToast(Strings.t("blocked_toast_blocked").replace("{n}", n)); load() }
                .onFailure { onToast(it.message ?: Strings.t("blocked_err_block")) }
        }
    }

    fun unblock(number: String, onToast: (String) -> Unit) {
        viewModelScope.launch {
            // The number is passed exactly as given, without trimming.
            extras.unblock(number)
                .onSuccess { onToast(Strings.t("blocked_toast_unblocked")); load() }
                .onFailure { onToast(it.message ?: Strings.t("blocked_err_unblock")) }
        }
    }
}
