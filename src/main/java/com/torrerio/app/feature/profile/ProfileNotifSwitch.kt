/*
 * Binds a Material switch to a Boolean state owned by the caller and tints the checked track in
 * the brand green.
 */
package com.torrerio.app.feature.profile

import androidx.compose.material3.Switch
import androidx.compose.material3.SwitchDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.torrerio.app.feature.onboarding.ui.VBrand

/** Notifications toggle on the profile screen, backed by the screen's state. */
@Composable
internal fun ProfileNotifSwitch(notifOnState: MutableState<Boolean>) {
    // Because this delegates to the passed state, a toggle writes straight into the caller's
    // state, and every reader of it recomposes.
    var notifOn by notifOnState
    Switch(
        checked = notifOn,
        onCheckedChange = { notifOn = it },
        colors = SwitchDefaults.colors(
            checkedTrackColor = VBrand.Green,
        ),
    )
}
