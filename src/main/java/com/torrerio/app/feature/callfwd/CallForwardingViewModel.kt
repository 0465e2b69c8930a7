/*
 * Loads and saves call-forwarding settings for a single lease. load picks a lease id, either the
 * given one or the first from myNumbers, stores it in leaseId and fills CallFwdState. setEnabled
 * and setForwardTo edit that state. save sends the current values using the stored id, so it
 * reports no number if load has not yet found one.
 */
package com.torrerio.app.feature.callfwd

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.torrerio.shared.i18n.Strings
import com.torrerio.shared.repository.NumberRepository
import com.torrerio.shared.repository.VoiceRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** Call forwarding settings for a leased number (the given one, or the user's first). */
class CallForwardingViewModel(
    private val voice: VoiceRepository,
    private val numbers: NumberRepository,
) : ViewModel() {

    private val _state = MutableStateFlow(CallFwdState())
    val state: StateFlow<CallFwdState> = _state.asStateFlow()

    /**
     * Stays null if load has not finished or the user has no numbers.
     */
    private var leaseId: String? = null

    fun load(leaseId: String?) {
        // Once a load has completed, later calls are ignored, even with a different leaseId.
        if (_state.value.loaded) return
        viewModelScope.launch {
            val id = leaseId
                ?: numbers.myNumbers().getOrNull()?.firstOrNull()?.leaseId
            this@CallForwardingViewModel.leaseId = id
            // Marks the state loaded with its defaults so the screen can show the no-number case.
            if (id == null) { _state.value = _state.value.copy(loaded = true); return@launch }
            voice.callForwarding(id)
                .onSuccess {
                    // Replaces the whole state and turns a null forwardTo into "".
                    _state.value = CallFwdState(
                        enabled = it.enabled, forwardTo = it.forwardTo ?: "",
                        loaded = true, toggledSinceLoad = false,
                    )
                }
                .onFailure { _state.value = _state.value.copy(loaded = true) }
        }
    }

    fun setEnabled(on: Boolean) { _state.value = _state.value.copy(enabled = on, toggledSinceLoad = true) }
    fun setForwardTo(v: String) { _state.value = _state.value.copy(forwardTo = v) }

    fun save(onToast: (String) -> Unit) {
        // The snapshot chooses the toast, so enabled=false shows the "off" message.
        val st = _state.value
        val target = st.forwardTo.trim()
        // A target is required even when forwarding is being turned off.
        if (target.isEmpty()) { onToast(Strings.t("fwd_err_enter")); return }
        val id = leaseId ?: run { onToast(Strings.t("fwd_err_no_number")); return }
        viewModelScope.launch {
            voice.setCallForwarding(id, st.enabled, target)
                .onSuccess {
                    _state.value = _state.value.copy(toggledSinceLoad = false)
                    onToast(Strings.t(if (st.enabled) "fwd_toast_saved" else "fwd_toast_off"))
                }
                .onFailure { onToast(it.message ?: Strings.t("fwd_toast_fail")) }
        }
    }
}
