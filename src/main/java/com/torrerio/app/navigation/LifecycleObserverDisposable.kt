/*
 * Serves as a DisposableEffect cleanup result that detaches the given observer from its owner's
 * lifecycle.
 */
package com.torrerio.app.navigation

import androidx.compose.runtime.DisposableEffectResult
import androidx.lifecycle.LifecycleEventObserver
import androidx.lifecycle.LifecycleOwner

// DisposableEffect cleanup class.
class LifecycleObserverDisposable(
    private val lifecycleOwner: LifecycleOwner,
    private val observer: LifecycleEventObserver,
) : DisposableEffectResult {
    /**
     * Runs when the effect leaves composition or its keys change.
     */
    override fun dispose() = lifecycleOwner.lifecycle.removeObserver(observer)
}
