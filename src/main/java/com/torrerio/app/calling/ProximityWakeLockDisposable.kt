/*
 * Releases the given wake lock when the Compose effect is disposed, but only if it is still held.
 */
package com.torrerio.app.calling

import android.os.PowerManager
import androidx.compose.runtime.DisposableEffectResult

class ProximityWakeLockDisposable(private val wakeLock: PowerManager.WakeLock?) : DisposableEffectResult {
    override fun dispose() {
        wakeLock?.takeIf { it.isHeld }?.release()
    }
}
