/*
 * Holds a contact-support form as an immutable State in a StateFlow, changed only through the
 * setters and submit. On creation it prefills name and email from the signed-in user, if there is
 * one. submit checks name, email and message in that order and shows the first failing check's
 * text as a toast. When all three pass, it files a ticket in a coroutine and records success or
 * failure in state. consumeToast clears a shown toast.
 */
package com.torrerio.app.feature.support

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.torrerio.shared.i18n.Strings
import com.torrerio.shared.repository.AuthRepository
import com.torrerio.shared.repository.SupportRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ContactSupportViewModel(
    private val support: SupportRepository,
    private val auth: AuthRepository,
) : ViewModel() {

    /** Placeholder message text; a message equal to it is rejected on submit. */
    private val placeholder = "Replace this text with the details of your issue."

    data class State(
        val inquiryType: String = "support",
        val name: String = "",
        val email: String = "",
        val message: String = "",
        val sending: Boolean = false,
        val toast: String? = null,
        val done: Boolean = false,
    )

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    init {
        // Prefill name and email from the signed-in user.
        auth.currentUser()?.let { user ->
            val name = "${user.firstName} ${user.lastName}".trim().ifBlank { user.displayName }
            _state.update { it.copy(name = name, email = user.email) }
        }
    }

    fun setInquiryType(v: String) = _state.update { it.copy(inquiryType = v) }
    fun setName(v: String) = _state.update { it.copy(name = v) }
    fun setEmail(v: String) = _state.update { it.copy(email = v) }
    fun setMessage(v: String) = _state.update { it.copy(message = v) }
    fun consumeToast() = _state.update { it.copy(toast = null) }

    fun submit() {
        // The snapshot s is read once, so the coroutine sends the values checked here even if
        // fields change while sending.
        val s = _state.value
        if (s.name.trim().isEmpty()) return _state.update { it.copy(toast = Strings.t("contact_err_name")) }
        // The email check only requires an "@" and non-blank text, so "a@" passes.
        if (!s.email.contains("@") || s.email.trim().isEmpty()) {
            return _state.update { it.copy(toast = Strings.t("contact_err_email")) }
        }
        if (s.message.trim().isEmpty() || s.message == placeholder) {
            return _state.update { it.copy(toast = Strings.t("contact_err_message")) }
        }
        _state.update { it.copy(sending = true) }
        viewModelScope.launch {
            // The ticket carries no fields of its own for them, so the validated name and email
            // head the trimmed message.
            val inquiry = inquiryLabel(s.inquiryType)
            support.ticket(inquiry, "From: ${s.name.trim()} <${s.email.trim()}>\n\n${s.message.trim()}")
                .onSuccess {
                    // done becomes true only on success.
                    _state.update { it.copy(sending = false, toast = Strings.t("contact_sent_ok"), done = true) }
                }
                .onFailure { e ->
                    _state.update { it.copy(sending = false, toast = e.message ?: Strings.t("contact_send_fail")) }
                }
        }
    }

    /**
     * Any unknown type, including the default "support", falls back to "Support Inquiry".
     */
    private fun inquiryLabel(t: String): String = when (t) {
        "feature" -> "Feature Request"
        "crash" -> "Crash Report"
        "other" -> "Anything else"
        else -> "Support Inquiry"
    }
}
