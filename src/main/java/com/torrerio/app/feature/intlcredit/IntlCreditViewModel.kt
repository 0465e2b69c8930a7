/*
 * Loads international credit on demand into a nullable state flow, which stays null until load()
 * is first called and its fetch finishes.
 */
package com.torrerio.app.feature.intlcredit

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.torrerio.shared.model.IntlCredit
import com.torrerio.shared.repository.NumberExtrasRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class IntlCreditViewModel(private val extras: NumberExtrasRepository) : ViewModel() {

    private val _credit = MutableStateFlow<IntlCredit?>(null)
    val credit: StateFlow<IntlCredit?> = _credit.asStateFlow()

    fun load() {
        viewModelScope.launch {
            // A failed fetch publishes IntlCredit(false, 0, 0) instead, so observers get a value
            // rather than staying on null.
            extras.intl().fold(
                onSuccess = { _credit.value = it },
                onFailure = { _credit.value = IntlCredit(false, 0, 0) },
            )
        }
    }
}
