package com.torrerio.app.feature.conversation

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.torrerio.app.ui.components.PressMenu

// Close any open context menu when the conversation is disposed.
class ClearMenuOnDispose(private val menu: MutableState<PressMenu.Request?>) : DisposableEffectResult {
    override fun dispose() {
        // Dismisses whatever request is current at dispose time, even when it is null.
        PressMenu.dismiss(menu.value)
    }
}
