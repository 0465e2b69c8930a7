package com.torrerio.app.feature.messages

import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState
import com.torrerio.app.ui.components.PressMenu

// Dismiss the shared press-menu when this screen leaves composition.
internal class MenuDismissEffect(private val menuDelegate: MutableState<PressMenu.Request?>) : DisposableEffectResult {
    /**
     * The request is read when the effect is disposed, so the most recently shown menu is the one
     * dismissed.
     */
    override fun dispose() { PressMenu.dismiss(menuDelegate.value) }
}
