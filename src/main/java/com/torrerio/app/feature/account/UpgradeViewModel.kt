/*
 * Requests a plan upgrade through `PaymentsRepository` in a view-model coroutine. `saving` is
 * raised for the duration of the request. Success posts a localized message and sets `done`;
 * failure posts the error message or a fallback. Nothing here resets `done` to false.
 */
package com.torrerio.app.feature.account

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.torrerio.shared.i18n.Strings
import com.torrerio.shared.repository.AuthRepository
import com.torrerio.shared.repository.PaymentsRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Plan upgrade picker. Backed by `PaymentsRepository.upgrade`.
 */
class UpgradeViewModel(
    private val auth: AuthRepository,
    private val payments: PaymentsRepository,
) : ViewModel() {

    private val _toast = MutableStateFlow<String?>(null)
    val toast: StateFlow<String?> = _toast.asStateFlow()

    private val _saving = MutableStateFlow(false)
    val saving: StateFlow<Boolean> = _saving.asStateFlow()

    private val _done = MutableStateFlow(false)
    val done: StateFlow<Boolean> = _done.asStateFlow()

    /**
     * Falls back to "starter" when no user is signed in or the user's plan is null.
     */
    fun currentPlan(): String = auth.currentUser()?.plan ?: "starter"

    fun consumeToast() { _toast.value = null }

    fun upgrade(planName: String) {
        // Set before the coroutine starts, so `saving` already reads true when this method
        // returns.
        _saving.value = true
        viewModelScope.launch {
            payments.upgrade(planName.lowercase())
                .onSuccess {
                    // Inserts the name as passed, so "Pro" displays as Pro even though "pro" is
                    // sent.
                    _toast.value = Strings.t("account_plan_selected").replace("{plan}", planName)
                    _done.value = true
                }
                .onFailure { _toast.value = it.message ?: Strings.t("account_failed") }
            // Reached after either callback, clearing the flag for both success and failure.
            _saving.value = false
        }
    }
}
