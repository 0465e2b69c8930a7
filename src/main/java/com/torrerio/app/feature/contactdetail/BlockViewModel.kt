/*
 * Blocks a phone number through the repository in a coroutine and reports the outcome as a
 * one-shot message in a state flow, which the UI shows and then clears with consumeToast. Blank
 * numbers get a message and never reach the repository.
 */
package com.torrerio.app.feature.contactdetail

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.torrerio.shared.i18n.Strings
import com.torrerio.shared.repository.NumberExtrasRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/**
 * Blocks numbers through [NumberExtrasRepository]. [toast] carries the user-visible result line.
 */
class BlockViewModel(private val extras: NumberExtrasRepository) : ViewModel() {

    private val _toast = MutableStateFlow<String?>(null)
    val toast: StateFlow<String?> = _toast.asStateFlow()

    fun consumeToast() { _toast.value = null }

    fun block(number: String, displayName: String?) {
        if (number.isBlank()) { _toast.value = Strings.t("toast_no_number_to_block"); return }
        viewModelScope.launch {
            // On success the message names displayName, or the number when it is null; a failure
            // without a message falls back to the generic failure text.
            extras.block(number)
                .onSuccess { _toast.value = (displayName ?: number) + Strings.t("toast_blocked_suffix") }
                .onFailure { _toast.value = it.message ?: Strings.t("toast_block_failed") }
        }
    }
}
