/*
 * The dispose result stops VoicemailPlayer when the effect leaves composition or its keys change.
 */
package com.torrerio.app.feature.voicemail

import androidx.compose.runtime.DisposableEffectResult
import com.torrerio.app.calling.VoicemailPlayer

internal class VoicemailPlayerDisposable : DisposableEffectResult {
    override fun dispose() = VoicemailPlayer.stop()
}
