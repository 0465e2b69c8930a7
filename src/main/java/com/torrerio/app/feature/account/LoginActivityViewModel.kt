/*
 * Loads the account's login sessions when the view model is created and exposes them as a Loading,
 * Loaded or Error state.
 */
package com.torrerio.app.feature.account

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.torrerio.shared.model.LoginSession
import com.torrerio.shared.repository.AccountRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class LoginActivityViewModel(
    private val account: AccountRepository,
) : ViewModel() {

    sealed interface State {
        data object Loading : State
        data class Loaded(val sessions: List<LoginSession>) : State
        data class Error(val message: String) : State
    }

    private val _state = MutableStateFlow<State>(State.Loading)
    val state: StateFlow<State> = _state.asStateFlow()

    init { load() }

    /**
     * Resets the state to Loading before each fetch; init is its only caller.
     */
    private fun load() {
        _state.value = State.Loading
        viewModelScope.launch {
            account.sessions()
                .onSuccess { _state.value = State.Loaded(it) }
                .onFailure { _state.value = State.Error(it.message.orEmpty()) }
        }
    }
}
