/*
 * Draws the list of ringtone presets, one row per entry in Ringtones.presets. Each row offers a
 * preview button and a selectable name area. The rows read and write three MutableState objects
 * owned by the surrounding screen: previewing drives the play or stop icon, player is handed to
 * preview, and choice drives the check mark. Because the states are shared, a change made from any
 * row recomposes every row.
 */
package com.torrerio.app.feature.settings

import android.content.Context
import android.media.Ringtone
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.Check
import androidx.compose.material.icons.filled.PlayArrow
import androidx.compose.material.icons.filled.Stop
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torrerio.app.calling.Ringtones
import com.torrerio.app.ui.components.Hairline
import com.torrerio.app.ui.components.Lite
import com.torrerio.app.ui.components.RoundIconButton
import com.torrerio.app.ui.tr

/**
 * Holds no state of its own; the context and the three states stay owned by the caller.
 */
internal class RingtoneScreenPresets(
  private val context: Context,
  private val previewing: MutableState<String?>,
  private val player: MutableState<Ringtone?>,
  private val choice: MutableState<String?>,
) {
  @Composable
  public operator fun invoke() {
    // Rows follow the order of Ringtones.presets, and a divider goes before every row except the
    // first, so four presets give three dividers.
    Ringtones.presets.forEachIndexed { index, p ->
      if (index > 0) {
        // 66dp is the row's 14dp start padding plus the 40dp button plus the 12dp spacer, so the
        // divider starts under the text, not under the button.
        Hairline(modifier = Modifier.padding(start = 66.dp))
      }
      Row(
        modifier =
          Modifier.fillMaxWidth().padding(
            start = 14.dp,
            top = 8.dp,
            end = 14.dp,
            bottom = 8.dp,
          ),
        horizontalArrangement = Arrangement.Start,
        verticalAlignment = Alignment.CenterVertically,
      ) {
        // Icon and label both compare previewing with this preset's id, so at most the row whose
        // id matches shows Stop and every other row shows PlayArrow. A click passes player,
        // context, previewing, the id and the preset's Uri to preview.
        RoundIconButton(
          icon =
            if (previewingOf(this@RingtoneScreenPresets.previewing) ==
                  p.id) {
              Icons.Filled.Stop
            } else {
              Icons.Filled.PlayArrow
            },
          desc =
            if (previewingOf(this@RingtoneScreenPresets.previewing) ==
                  p.id) {
              "${tr("ring_stop")} ${tr(p.nameKey)}"
            } else {
              "${tr("ring_preview")} ${tr(p.nameKey)}"
            },
          bg = Lite.blueSoft,
          tint = Lite.blue,
          size = 40.dp,
          iconSize = 20.dp,
          onClick = {
            preview(
              this@RingtoneScreenPresets.player,
              this@RingtoneScreenPresets.context,
              this@RingtoneScreenPresets.previewing,
              p.id,
              Ringtones.presetUri(this@RingtoneScreenPresets.context, p),
            )
          },
        )
        Spacer(modifier = Modifier.width(12.dp))
        // The name area takes the remaining width through weight. A click first calls
        // Ringtones.choose with the id and then writes the same id into choice, which moves the
        // check mark.
        Row(
          modifier =
            Modifier.weight(1f).clip(RoundedCornerShape(8.dp)).clickable(onClick = {
                Ringtones.choose(this@RingtoneScreenPresets.context, p.id)
                setChoice(this@RingtoneScreenPresets.choice, p.id)
              }
              ).padding(vertical = 6.dp),
          verticalAlignment = Alignment.CenterVertically,
        ) {
          Column(modifier = Modifier.weight(1f)) {
            Text(
              text = tr(p.nameKey),
              color = Lite.ink,
              fontSize = 16.sp,
              fontWeight = FontWeight.SemiBold,
            )
            Text(
              text = tr(p.descKey),
              color = Lite.muted,
              fontSize = 13.sp,
            )
          }
          // Only the row whose id equals choice shows the check. Its contentDescription is null,
          // so it adds no spoken label of its own.
          if (choiceOf(this@RingtoneScreenPresets.choice) == p.id) {
            Icon(
              imageVector = Icons.Filled.Check,
              contentDescription = null,
              modifier = Modifier.size(22.dp),
              tint = Lite.blue,
            )
          }
        }
      }
    }
  }
}
