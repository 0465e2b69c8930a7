package com.torrerio.app.ui.components

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/** Process-wide notice text: any screen posts `Notice.show(...)`; `dismiss()` clears it. */
object Notice {
    private val _text = MutableStateFlow<String?>(null)
    val text: StateFlow<String?> = _text.asStateFlow()
    /**
     * Replaces any current text. StateFlow skips equal values, so reposting the same text emits
     * nothing.
     */
    fun show(text: String) {
        _text.value = text
    }
    fun dismiss() {
        _text.value = null
    }
}
