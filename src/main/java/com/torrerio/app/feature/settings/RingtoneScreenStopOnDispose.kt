/*
 * When its effect leaves composition, calls stop with the shared player and previewing states, so
 * a running preview ends with the screen.
 */
package com.torrerio.app.feature.settings

import android.media.Ringtone
import androidx.compose.runtime.DisposableEffectResult
import androidx.compose.runtime.MutableState

class RingtoneScreenStopOnDispose(
  private val player: MutableState<Ringtone?>,
  private val previewing: MutableState<String?>,
) : DisposableEffectResult {
  public override fun dispose() {
    stop(player, previewing)
  }
}
