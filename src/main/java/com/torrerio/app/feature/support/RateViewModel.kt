/*
 * Keeps the rate screen's star rating, comment, one-shot toast and done flag in a single
 * StateFlow. submit rejects a zero rating, then sends the rating and trimmed comment, or null when
 * the comment is blank, in the background. Success sets done plus a thanks toast unless silent,
 * and failure sets an error toast. rateOnStore submits silently and then shows the store notice.
 */
package com.torrerio.app.feature.support

import androidx.lifecycle.ViewModel
import androidx.lifecycle.viewModelScope
import com.torrerio.shared.i18n.Strings
import com.torrerio.shared.repository.SupportRepository
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch

/** Rate screen: a star rating plus an optional comment, submitted through [SupportRepository]. */
class RateViewModel(
    private val support: SupportRepository,
) : ViewModel() {
    data class State(val rating: Int = 0, val comment: String = "", val toast: String? = null, val done: Boolean = false)

    private val _state = MutableStateFlow(State())
    val state: StateFlow<State> = _state.asStateFlow()

    /**
     * No range check happens here; submit rejects only zero.
     */
    fun setRating(n: Int) = _state.update { it.copy(rating = n) }
    fun setComment(v: String) = _state.update { it.copy(comment = v) }
    fun consumeToast() = _state.update { it.copy(toast = null) }

    fun submit(silent: Boolean) {
        // The snapshot is taken before launch, so edits made after this call do not change what is
        // sent.
        val s = _state.value
        if (s.rating == 0) {
            _state.update { it.copy(toast = Strings.t("rate_err_tap_star")) }
            return
        }
        viewModelScope.launch {
            val result = support.rate(s.rating, s.comment.trim().ifEmpty { null })
            if (result.isSuccess) {
                // When silent, the current toast is kept, such as the store notice set by
                // rateOnStore.
                _state.update { it.copy(done = true, toast = if (silent) it.toast else Strings.t("rate_thanks_feedback")) }
            }
            if (result.isFailure) _state.update { it.copy(toast = Strings.t("rate_submit_fail")) }
        }
    }

    /** Records the stars silently, then shows the store notice. */
    fun rateOnStore() {
        submit(silent = true)
        // This is set as soon as submit returns, and a later failure result can replace it with
        // the error toast.
        _state.update { it.copy(toast = Strings.t("rate_store_soon")) }
    }
}
