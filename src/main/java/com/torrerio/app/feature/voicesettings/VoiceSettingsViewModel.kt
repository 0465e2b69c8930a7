/*
 * Holds one lease's voice settings as a UiState stream, plus the number shown beside them. load
 * resolves the lease, which is either the one passed in or the first of the user's numbers, then
 * fetches its settings and records the lease only if that fetch succeeds. setMode, setRing and
 * toggleVm each need a loaded Success state and a recorded lease. Each sends only its changed
 * field to setVoiceSettings, with null for the others, and reports the outcome through the
 * caller's toast callback. Mode and ring update local state after the server confirms, while the
 * voicemail toggle updates it first and restores the prior value on failure.
 */
package com.torrerio.app.feature.voicesettings

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.torrerio.app.ui.UiState
import com.torrerio.shared.i18n.Strings
import com.torrerio.shared.model.VoiceSettings
import com.torrerio.shared.repository.NumberRepository
import com.torrerio.shared.repository.VoiceRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.launch

/** 拨号模式、振铃秒数、语音信箱开关。 */
class VoiceSettingsViewModel(
    private val voice: VoiceRepository,
    private val numbers: NumberRepository,
) : ViewModel() {

    private val _state = MutableStateFlow<UiState<VoiceSettings>>(UiState.Idle)
    val state: StateFlow<UiState<VoiceSettings>> = _state.asStateFlow()

    private val _displayNumber = MutableStateFlow<String?>(null)
    val displayNumber: StateFlow<String?> = _displayNumber.asStateFlow()

    /**
     * Set only after a successful settings fetch, so it both blocks repeat loads and names the
     * lease every save targets.
     */
    private var leaseId: String? = null

    fun load(leaseId: String?, number: String?) {
        // Returns once settings have loaded for a lease. A lookup or settings fetch that fails, or
        // finds no number, leaves leaseId null, so load can be called again to retry.
        if (this.leaseId != null) return
        _displayNumber.value = number
        _state.value = UiState.Loading
        viewModelScope.launch {
            // A passed-in lease wins; otherwise a failed lookup or empty list gives null, and the
            // first number's display text is used only when the caller gave no number.
            val resolved = leaseId ?: numbers.myNumbers().getOrNull()?.firstOrNull()
                ?.also { if (_displayNumber.value == null) _displayNumber.value = it.display }
                ?.leaseId
            if (resolved.isNullOrBlank()) {
                _state.value = UiState.Error(Strings.t("voice_err_no_number")); return@launch
            }
            val s = voice.voiceSettings(resolved)
            s.getOrNull()?.let { this@VoiceSettingsViewModel.leaseId = resolved; _state.value = UiState.Success(it) }
            s.exceptionOrNull()?.let { _state.value = UiState.Error(it.message ?: Strings.t("voice_err_load")) }
        }
    }

    /**
     * Null while idle, loading or errored, which makes every setter return without doing anything.
     */
    private fun current(): VoiceSettings? = (_state.value as? UiState.Success)?.data

    fun setMode(mode: String, onToast: (String) -> Unit) {
        val cur = current() ?: return
        val lid = leaseId ?: return
        // A request for the value already held is dropped without a network call.
        if (cur.callMode == mode) return
        viewModelScope.launch {
            val r = voice.setVoiceSettings(lid, mode, null, null)
            r.onSuccess {
                _state.value = UiState.Success(cur.copy(callMode = mode))
                // Any mode other than "personal" gets the business toast.
                onToast(Strings.t(if (mode == "personal") "voice_toast_mode_personal" else "voice_toast_mode_business"))
            }
            r.onFailure { onToast(it.message ?: Strings.t("voice_err_save_mode")) }
        }
    }

    fun setRing(sec: Int, onToast: (String) -> Unit) {
        val cur = current() ?: return
        val lid = leaseId ?: return
        if (cur.ringSeconds == sec) return
        viewModelScope.launch {
            val r = voice.setVoiceSettings(lid, null, null, sec)
            r.onSuccess {
                _state.value = UiState.Success(cur.copy(ringSeconds = sec))
                // For example, sec 30 turns {n} in the template into 30.
                onToast(Strings.t("voice_toast_ring").replace("{n}", sec.toString()))
            }
            r.onFailure { onToast(it.message ?: Strings.t("voice_err_save_ring")) }
        }
    }

    fun toggleVm(onToast: (String) -> Unit) {
        val cur = current() ?: return
        val lid = leaseId ?: return
        val next = !cur.vmEnabled
        _state.value = UiState.Success(cur.copy(vmEnabled = next))
        viewModelScope.launch {
            val r = voice.setVoiceSettings(lid, null, next, null)
            r.onSuccess { onToast(Strings.t(if (next) "voice_toast_vm_on" else "voice_toast_vm_off")) }
            r.onFailure {
                _state.value = UiState.Success(cur) // 失败回滚
                onToast(it.message ?: Strings.t("voice_err_save_vm"))
            }
        }
    }
}
