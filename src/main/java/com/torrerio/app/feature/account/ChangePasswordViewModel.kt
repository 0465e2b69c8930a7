/*
 * Checks a password change locally, then makes one repository call, reporting every result as a
 * toast string that the UI shows and then clears with consumeToast. A success also sets done,
 * which the UI can watch to close the screen.
 */
package com.torrerio.app.feature.account

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.torrerio.shared.i18n.Strings
import com.torrerio.shared.repository.AccountRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Client-side validation (empty current, ≥8 new, confirm match)
 * before the single backend call.
 */
class ChangePasswordViewModel(
    private val account: AccountRepository,
) : ViewModel() {

    private val _toast = MutableStateFlow<String?>(null)
    val toast: StateFlow<String?> = _toast.asStateFlow()

    /** Flipped true after a successful change. */
    private val _done = MutableStateFlow(false)
    val done: StateFlow<Boolean> = _done.asStateFlow()

    fun consumeToast() { _toast.value = null }

    fun submit(current: String, newPw: String, confirm: String) {
        // The checks run in order and only the first failing one is shown; for example, a blank
        // current password with a five-character new one yields only the current-password message.
        when {
            current.isBlank() -> { _toast.value = Strings.t("account_enter_current_pw"); return }
            // Counts characters, including spaces: a seven-character value is rejected and an
            // eight-character one passes.
            newPw.length < 8 -> { _toast.value = Strings.t("account_pw_min_length"); return }
            newPw != confirm -> { _toast.value = Strings.t("account_pw_mismatch"); return }
        }
        viewModelScope.launch {
            account.changePassword(current, newPw)
                .onSuccess { _toast.value = Strings.t("account_pw_changed"); _done.value = true }
                .onFailure { _toast.value = it.message ?: Strings.t("account_pw_change_failed") }
        }
    }
}
