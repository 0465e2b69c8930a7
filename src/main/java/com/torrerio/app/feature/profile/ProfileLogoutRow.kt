/*
 * Renders sign-out as a red settings row with an empty icon slot, no chevron and no divider.
 */
package com.torrerio.app.feature.profile

import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color
import com.torrerio.app.feature.onboarding.ui.VBrand
import com.torrerio.app.feature.settings.PfRow
import com.torrerio.app.ui.tr

/** Sign-out row: logs out through [ProfileViewModel], then calls [onLoggedOut]. */
@Composable
internal fun ProfileLogoutRow(
    vm: ProfileViewModel,
    onLoggedOut: () -> Unit,
) {
    // vm.logout calls the auth repository directly, without launching a coroutine. So it has
    // returned before onLoggedOut runs.
    PfRow(
        label = tr("sign_out"),
        labelColor = VBrand.Red,
        iconBg = Color(0xFFFFF1F2),
        onClick = {
            vm.logout()
            onLoggedOut()
        },
        showChevron = false,
        showDivider = false,
        icon = {},
    )
}
