/*
 * Publishes port-out details for a lease through a state flow that starts as null. load fills it
 * from the repository in the view model's scope. A blank or null lease id, or a failed call, gets
 * one fixed fallback value instead.
 */
package com.torrerio.app.feature.portout

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.torrerio.shared.model.NumberOrigin
import com.torrerio.shared.model.PortOutInfo
import com.torrerio.shared.repository.NumberExtrasRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

class PortOutViewModel(
    private val extras: NumberExtrasRepository,
) : ViewModel() {
    private val _info = MutableStateFlow<PortOutInfo?>(null)
    val info: StateFlow<PortOutInfo?> = _info.asStateFlow()

    fun load(leaseId: String?) {
        if (leaseId.isNullOrBlank()) {
            _info.value = DEFAULT
            return
        }
        // Each call starts its own coroutine and none is cancelled, so if load runs twice, the
        // result that arrives last wins.
        viewModelScope.launch {
            extras.portOut(leaseId).onSuccess { _info.value = it }.onFailure { _info.value = DEFAULT }
        }
    }

    private companion object {
        val DEFAULT = PortOutInfo(
            3.0,
            true,
            0,
            NumberOrigin.SELECTED,
            null,
            null,
        )
    }
}
