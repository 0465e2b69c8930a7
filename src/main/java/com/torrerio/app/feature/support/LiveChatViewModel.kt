/*
 * Keeps the support chat screen's typed input, message list and one-shot toast in a single
 * StateFlow. sendInput trims the input, clears it and hands the text to send. send needs a
 * signed-in email, adds the outbound bubble at once and files the text as a ticket in the
 * background. On success it appends a confirmation reply that names that email, and on failure the
 * exception message becomes the toast. The UI calls consumeToast after showing a toast so it does
 * not appear again.
 */
package com.torrerio.app.feature.support

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.torrerio.shared.i18n.Strings
import com.torrerio.shared.repository.AuthRepository
import com.torrerio.shared.repository.SupportRepository
import java.util.Calendar
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** In-app support chat. Each message is filed as a support ticket via
 * [SupportRepository.ticket] rather than sent over a live stream. */
class LiveChatViewModel(
    private val support: SupportRepository,
    private val auth: AuthRepository,
) : ViewModel() {
    /**
     * time holds "HH:mm" for outbound messages and is empty for the confirmation reply; outbound
     * is checked first in kind, so it wins over confirmation.
     */
    data class ChatMsg(val text: String, val outbound: Boolean, val time: String, val confirmation: Boolean = false) {
        /** How the row is drawn: sent by us, a reply, or the confirmation reply. */
        val kind: LiveKind get() = if (outbound) LiveKind.OUT else if (confirmation) LiveKind.SYS else LiveKind.IN
    }
    data class State(val messages: List<ChatMsg> = emptyList(), val input: String = "", val toast: String? = null)

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    fun setInput(v: String) = _state.update { it.copy(input = v) }
    fun consumeToast() = _state.update { it.copy(toast = null) }
    /**
     * Returns an empty string when there is no user or no email, and send treats that as not
     * signed in.
     */
    fun email(): String = auth.currentUser()?.email ?: ""

    fun sendInput() {
        val text = _state.value.input.trim()
        if (text.isEmpty()) return
        // The input is cleared before send runs, so it stays cleared even when send stops at the
        // sign-in check.
        _state.update { it.copy(input = "") }
        send(text)
    }

    fun send(topic: String) {
        // No trim happens here, so only an exactly empty topic is dropped.
        if (topic.isEmpty()) return
        val recipient = email()
        if (recipient.isEmpty()) {
            _state.update { it.copy(toast = Strings.t("livechat_err_signin")) }
            return
        }
        val time = nowHm()
        // The outbound bubble is added before the network call, so it stays visible even if filing
        // fails.
        _state.update { it.copy(messages = it.messages + ChatMsg(topic, true, time)) }
        viewModelScope.launch {
            val result = support.ticket("In-app message", topic)
            if (result.isSuccess) {
                // The {email} placeholder is filled with the recipient captured before launch.
                _state.update {
                    it.copy(
                        messages = it.messages + ChatMsg(
                            Strings.t("livechat_got_it").replace("{email}", recipient), false, "", true,
                        ),
                    )
                }
            }
            result.exceptionOrNull()?.let {
                _state.update { s -> s.copy(toast = it.message ?: Strings.t("livechat_send_fail")) }
            }
        }
    }

    /** A quick-reply chip of the intro bubble sends its message like typed text. */
    fun quickReply(text: String) = send(text)

    /**
     * Reads local time and zero-pads both fields, so 9:05 becomes "09:05".
     */
    private fun nowHm(): String {
        val cal = Calendar.getInstance()
        val hour = cal.get(Calendar.HOUR_OF_DAY).toString().padStart(2, '0')
        val minute = cal.get(Calendar.MINUTE).toString().padStart(2, '0')
        return "$hour:$minute"
    }
}
