/*
 * Saves the user's first name, last name and language through the account repository. It exposes a
 * saving flag for progress, a saved flag set once on success, and a one-shot toast that the UI
 * clears with consumeToast. currentUser lets the screen prefill its fields from the auth
 * repository.
 */
package com.torrerio.app.feature.account

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.torrerio.shared.i18n.Strings
import com.torrerio.shared.model.User
import com.torrerio.shared.repository.AccountRepository
import com.torrerio.shared.repository.AuthRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class EditProfileViewModel(
    private val auth: AuthRepository,
    private val account: AccountRepository,
) : ViewModel() {

    private val _toast = MutableStateFlow<String?>(null)
    val toast: StateFlow<String?> = _toast.asStateFlow()

    private val _saving = MutableStateFlow(false)
    val saving: StateFlow<Boolean> = _saving.asStateFlow()

    /** Flipped true after a successful save. */
    private val _saved = MutableStateFlow(false)
    val saved: StateFlow<Boolean> = _saved.asStateFlow()

    fun currentUser(): User? = auth.currentUser()

    fun consumeToast() { _toast.value = null }

    /** Both names required. */
    fun save(firstName: String, lastName: String, language: String) {
        // isBlank also rejects names made only of whitespace, so "  " triggers the toast and no
        // request is sent.
        if (firstName.isBlank() || lastName.isBlank()) {
            _toast.value = Strings.t("account_enter_both_names"); return
        }
        // Set before the coroutine starts, so the UI shows progress at once.
        _saving.value = true
        viewModelScope.launch {
            // Names are trimmed before sending, but the language value is passed as given.
            account.updateProfile(firstName.trim(), lastName.trim(), language)
                .onSuccess { _saved.value = true; _toast.value = Strings.t("account_profile_updated") }
                .onFailure { _toast.value = Strings.t("account_save_failed").replace("{e}", it.message ?: Strings.t("account_unknown_error")) }
            // Runs after either callback, so saving returns to false on both success and a failed
            // Result.
            _saving.value = false
        }
    }
}
