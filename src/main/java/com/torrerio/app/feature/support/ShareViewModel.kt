/*
 * Composes a prefilled share message from the signed-in user's name, their first number and an
 * optional referral code, and keeps it in one StateFlow of State. Construction sets the name,
 * starts coroutine loads for the number and the referral, and writes an immediate default. Each
 * successful load then rebuilds the default from current state. After setMessage runs, the
 * userEdited flag blocks every later rebuild, so late loads never replace typed text. Toasts live
 * in the same state and are cleared by consumeToast.
 */
package com.torrerio.app.feature.support

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.torrerio.shared.model.Referral
import com.torrerio.shared.repository.AuthRepository
import com.torrerio.shared.repository.NumberExtrasRepository
import com.torrerio.shared.repository.NumberRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

class ShareViewModel(
    private val extras: NumberExtrasRepository,
    private val numbers: NumberRepository,
    auth: AuthRepository,
) : ViewModel() {

    data class State(
        val referral: Referral? = null,
        val numberDisplay: String = "your new US number",
        val name: String = "me",
        val message: String = "",
        val toast: String? = null,
    )

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    // Once the user edits the draft by hand, never clobber it with a default.
    private var userEdited = false

    fun setMessage(v: String) { userEdited = true; _state.update { it.copy(message = v) } }
    fun consumeToast() = _state.update { it.copy(toast = null) }
    /** Set a transient toast. */
    fun toast(m: String) { _state.update { it.copy(toast = m) } }

    init {
        // Name from the signed-in profile, falling back to "me".
        val profile = auth.currentUser()
        // A null profile, a null name or a blank name such as "  " all yield "me".
        val name = profile?.displayName?.takeIf { it.isNotBlank() } ?: "me"
        _state.update { it.copy(name = name) }
        loadNumber()
        loadReferral()
        // Runs before either load can finish, so the message starts with the placeholder number
        // and no code line.
        recomputeDefault()
    }

    private fun loadReferral() {
        viewModelScope.launch {
            extras.referral().onSuccess { r ->
                _state.update { it.copy(referral = r) }
                recomputeDefault()
            }
        }
    }

    private fun loadNumber() {
        viewModelScope.launch {
            // Only the first number is used; an empty list or a null display keeps the
            // placeholder.
            numbers.myNumbers().onSuccess { list ->
                list.firstOrNull()?.display?.let { d ->
                    _state.update { it.copy(numberDisplay = d) }
                    recomputeDefault()
                }
            }
        }
    }

    /** The prefilled draft. */
    fun defaultMessage(): String {
        val s = _state.value
        var base = "Hi! This is ${s.name}. I'm now using Dialio for my US number.\n" +
            "My new number is ${s.numberDisplay} — feel free to reach me here! 🇺🇸\n\n" +
            "Get your own US number at dialio.example"
        val code = s.referral?.code
        // Skipped while the referral is null, whether it is still loading or failed to load.
        if (!code.isNullOrBlank()) {
            base += "\nUse my code $code when you sign up — we both get $5 credit!"
        }
        return base
    }

    private fun recomputeDefault() {
        // Rebuilds from current state, so whichever load finishes last yields a message with both
        // values.
        if (!userEdited) _state.update { it.copy(message = defaultMessage()) }
    }

    /** The text to share — the composed message (with the default footer/credit line
     *  already in it when the user didn't hand-edit). */
    fun shareMessage(): String = _state.value.message
}
