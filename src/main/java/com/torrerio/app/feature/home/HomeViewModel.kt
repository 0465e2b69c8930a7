/*
 * Builds home screen state in two steps: the first name comes from the auth repository at
 * construction, and the primary number arrives later from one fetch of the user's numbers.
 */
package com.torrerio.app.feature.home

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.torrerio.shared.model.PhoneNumber
import com.torrerio.shared.repository.AuthRepository
import com.torrerio.shared.repository.NumberRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Holds the signed-in user's first name and their primary phone number. */
class HomeViewModel(
    private val auth: AuthRepository,
    private val numbers: NumberRepository,
) : ViewModel() {
    data class State(val firstName: String = "", val primary: PhoneNumber? = null)

    /**
     * An absent user gives an empty name.
     */
    private val _state = MutableStateFlow(State(firstName = auth.currentUser()?.firstName.orEmpty()))
    val state: StateFlow<State> = _state.asStateFlow()

    init {
        viewModelScope.launch {
            // A failed fetch leaves primary null, and an empty list also yields null.
            numbers.myNumbers().onSuccess { list -> _state.update { it.copy(primary = list.firstOrNull()) } }
        }
    }
}
