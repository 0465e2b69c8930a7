/*
 * Switches two-factor authentication on or off through the account repository inside a view-model
 * coroutine, then reports the outcome. On success, `enabled` is updated and `toast` gets a
 * localized confirmation. On failure, `toast` gets the error's message, or a localized fallback
 * when that message is null. `toast` holds one pending message until `consumeToast` clears it.
 */
package com.torrerio.app.feature.account

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.torrerio.shared.i18n.Strings
import com.torrerio.shared.repository.AccountRepository
import com.torrerio.shared.repository.AuthRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * 2FA self-service: turns two-factor authentication on or off for the
 * signed-in account and reports the outcome through [toast].
 */
class TwoFactorViewModel(
    private val auth: AuthRepository,
    private val account: AccountRepository,
) : ViewModel() {

    private val _enabled = MutableStateFlow(false)
    val enabled: StateFlow<Boolean> = _enabled.asStateFlow()

    private val _toast = MutableStateFlow<String?>(null)
    val toast: StateFlow<String?> = _toast.asStateFlow()

    /**
     * Returns an empty string when no user is signed in or the user has no email.
     */
    fun userEmail(): String = auth.currentUser()?.email.orEmpty()

    /**
     * The UI should call this after showing a message, so the same text is not shown again.
     */
    fun consumeToast() { _toast.value = null }

    fun enable() {
        viewModelScope.launch {
            // `enabled` changes only after `toggle2fa` succeeds, so a failed call keeps the
            // previous value.
            account.toggle2fa(true)
                .onSuccess {
                    _enabled.value = true
                    _toast.value = Strings.t("account_2fa_enabled")
                }
                .onFailure { _toast.value = it.message ?: Strings.t("account_2fa_enable_failed") }
        }
    }

    fun disable() {
        viewModelScope.launch {
            account.toggle2fa(false)
                .onSuccess {
                    _enabled.value = false
                    _toast.value = Strings.t("account_2fa_disabled")
                }
                .onFailure { _toast.value = it.message ?: Strings.t("account_2fa_disable_failed") }
        }
    }
}
