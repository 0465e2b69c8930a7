/*
 * Runs one port-in request. submit moves the exposed state to Submitting and calls the
 * repository's portIn in the view model scope. It then sets Submitted on success or returns to
 * Idle on failure, and reports either outcome through the caller's toast callback. Screens read
 * only the read-only state flow.
 */
package com.torrerio.app.feature.portin

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.torrerio.shared.i18n.Strings
import com.torrerio.shared.repository.NumberExtrasRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class PortInViewModel(
    private val extras: NumberExtrasRepository,
) : ViewModel() {

    private val _state = MutableStateFlow<PortInState>(PortInState.Idle)
    val state: StateFlow<PortInState> = _state.asStateFlow()

    /** Submits a port-in request; ignored while a previous one is still running. */
    fun submit(
        number: String, carrier: String, account: String, pin: String,
        onToast: (String) -> Unit,
    ) {
        // The check and the Submitting write both happen before launch, so a repeat tap during the
        // request returns here; from Submitted, however, a new call sends another request.
        if (_state.value is PortInState.Submitting) return
        _state.value = PortInState.Submitting
        viewModelScope.launch {
            extras.portIn(number, carrier, account, pin)
                .onSuccess {
                    _state.value = PortInState.Submitted
                    onToast(Strings.t("portin_toast_submitted"))
                }
                .onFailure { e ->
                    _state.value = PortInState.Idle
                    // Uses the localised failure text when the exception has no message; the reset
                    // to Idle above lets the user retry.
                    onToast(e.message ?: Strings.t("portin_toast_fail"))
                }
        }
    }
}
