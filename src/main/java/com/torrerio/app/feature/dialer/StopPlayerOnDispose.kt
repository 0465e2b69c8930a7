package com.torrerio.app.feature.dialer

import androidx.compose.runtime.DisposableEffectResult
import com.torrerio.app.calling.VoicemailPlayer

// Stop voicemail playback when the calls screen is disposed.
class StopPlayerOnDispose : DisposableEffectResult {
        override fun dispose() {
            // Stops playback so voicemail audio does not outlive the calls screen.
            VoicemailPlayer.stop()
        }
    }
