/*
 * Same pattern as the notifications switch: a green-tracked switch over a caller-owned SMS flag.
 */
package com.torrerio.app.feature.profile

import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.torrerio.app.feature.onboarding.ui.VBrand

/** SMS toggle on the profile screen, backed by the screen's state. */
@Composable
internal fun ProfileSmsSwitch(smsOnState: MutableState<Boolean>) {
    // Writing through the delegate updates the screen's shared state, not a local copy held by
    // this composable.
    var smsOn by smsOnState
    Switch(
        checked = smsOn,
        onCheckedChange = { smsOn = it },
        colors = SwitchDefaults.colors(
            checkedTrackColor = VBrand.Green,
        ),
    )
}
