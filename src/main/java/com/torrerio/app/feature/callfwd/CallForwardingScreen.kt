/*
 * Renders a call forwarding settings screen whose data comes from CallForwardingViewModel and
 * whose edits all go back to it. The view model's state flow is collected lifecycle-aware and
 * drives the status text, the toggle and the number field. User actions call setEnabled,
 * setForwardTo and save, and the screen redraws only when the view model publishes new state. The
 * load for the given leaseId is started from a one-time effect. The private CfToggle draws the
 * pill-shaped switch used in the status row.
 */
package com.torrerio.app.feature.callfwd

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.koin.compose.viewmodel.koinViewModel
import com.torrerio.app.ui.components.PaxToast
import com.torrerio.app.ui.theme.Brand
import com.torrerio.app.ui.theme.torreRioSerif
import com.torrerio.app.ui.tr

/**
 * Call forwarding settings: an on/off toggle, the number to forward to and a
 * save button. The state is loaded once when the screen is first composed.
 */
@Composable
fun CallForwardingScreen(
  leaseId: String? = null,
  vm: CallForwardingViewModel = koinViewModel(),
  onBack: () -> Unit,
) {
  val context = LocalContext.current
  // Keyed on context, so the lambda is rebuilt only when the context changes; save receives this
  // callback to report its outcome as a toast instead of receiving the context.
  val toast: (String) -> Unit = remember(context) {
    { msg -> PaxToast.show(context, msg) }
  }
  // Collection pauses while the lifecycle is below STARTED, so state emitted in the background is
  // picked up on return.
  val state by vm.state.collectAsStateWithLifecycle()
  // The Unit key runs load once per entry into composition; a later change of leaseId alone does
  // not trigger another load.
  LaunchedEffect(Unit) { vm.load(leaseId) }
  Column(modifier = Modifier.fillMaxSize().background(Color.White)) {
    Row(
      modifier = Modifier.fillMaxWidth().statusBarsPadding()
        .padding(start = 18.dp, end = 18.dp, top = 14.dp, bottom = 4.dp),
      verticalAlignment = Alignment.CenterVertically,
      horizontalArrangement = Arrangement.spacedBy(8.dp),
    ) {
      Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back",
        modifier = Modifier.size(18.dp).clickable { onBack() }, tint = Brand.G700)
      Text(tr("fwd_title"), color = Brand.G900, fontSize = 17.sp, fontFamily = torreRioSerif)
    }
    // Status row
    Box(modifier = Modifier.padding(horizontal = 16.dp, vertical = 12.dp)) {
      Row(
        modifier = Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
          .background(Brand.Soft).padding(14.dp),
        verticalAlignment = Alignment.CenterVertically,
        horizontalArrangement = Arrangement.SpaceBetween,
      ) {
        // Weight makes the text column take all width left over, which keeps the toggle pinned to
        // the row's end.
        Column(modifier = Modifier.weight(1f)) {
          Text(tr("fwd_title"), color = Brand.Navy, fontSize = 13.sp, fontWeight = FontWeight.Bold)
          Spacer(Modifier.height(2.dp))
          // Branch order matters: pending toggles are checked before the saved state. Loaded as
          // enabled and then switched off gives toggledSinceLoad true and enabled false, so the
          // text is fwd_will_off rather than the forwarding target.
          Text(
            when {
              state.toggledSinceLoad && state.enabled -> tr("fwd_tap_save")
              state.toggledSinceLoad && !state.enabled -> tr("fwd_will_off")
              // The {n} placeholder is replaced with the current number, so an empty forwardTo
              // leaves nothing in its place.
              state.enabled -> tr("fwd_forwarding_to").replace("{n}", state.forwardTo)
              else -> tr("fwd_disabled")
            },
            color = Brand.G500, fontSize = 10.8.sp,
          )
        }
        // CfToggle's callback takes no value, so the new setting is computed here as the negation
        // of the current state.
        CfToggle(checked = state.enabled, onCheckedChange = { vm.setEnabled(!state.enabled) })
      }
    }
    // Plan note
    Box(modifier = Modifier.padding(horizontal = 16.dp).padding(bottom = 10.dp)) {
      Box(
        modifier = Modifier.fillMaxWidth()
          .clip(RoundedCornerShape(10.dp))
          .background(Color(0xFFEFF6FF))
          .border(1.dp, Color(0xFFBFDBFE), RoundedCornerShape(10.dp))
          .padding(horizontal = 12.dp, vertical = 9.dp),
      ) {
        Text(tr("fwd_plan_note"), color = Color(0xFF1E40AF), fontSize = 10.6.sp, lineHeight = 15.sp)
      }
    }
    // Forwarding number field
    Column(modifier = Modifier.padding(horizontal = 16.dp)) {
      Text(tr("fwd_field_label"), color = Brand.G700, fontSize = 11.5.sp, fontWeight = FontWeight.Bold)
      Spacer(Modifier.height(6.dp))
      // The field is controlled: each keystroke goes to setForwardTo and only shows once it comes
      // back through state. The phone keyboard type changes the keyboard shown but does not
      // restrict the characters entered.
      TextField(
        value = state.forwardTo,
        onValueChange = { vm.setForwardTo(it) },
        modifier = Modifier.fillMaxWidth().border(1.5.dp, Brand.G200, RoundedCornerShape(12.dp)),
        placeholder = { Text("+1 555 010 0000", color = Brand.G500) },
        singleLine = true,
        shape = RoundedCornerShape(12.dp),
        colors = TextFieldDefaults.colors(
          focusedTextColor = Brand.G900, unfocusedTextColor = Brand.G900,
          focusedContainerColor = Color.White, unfocusedContainerColor = Brand.G50,
          focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent,
        ),
        keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Phone),
      )
      Spacer(Modifier.height(12.dp))
      // Clickable comes after clip and before padding, so the whole padded button reacts to taps
      // and its ripple stays inside the rounded corners.
      Box(
        modifier = Modifier.fillMaxWidth()
          .clip(RoundedCornerShape(12.dp))
          .background(Brush.linearGradient(listOf(Brand.Navy, Brand.Blue)))
          .clickable { vm.save(toast) }
          .padding(vertical = 14.dp),
        contentAlignment = Alignment.Center,
      ) { Text(tr("fwd_save"), color = Color.White, fontSize = 14.sp, fontWeight = FontWeight.Bold) }
    }
  }
}

/**
 * Draws an unanimated switch whose thumb jumps between ends by changing the box's content
 * alignment. A 24dp-high pill holding an 18dp thumb leaves 3dp above and below, matching the 3dp
 * horizontal padding.
 */
@Composable
private fun CfToggle(checked: Boolean, onCheckedChange: () -> Unit) {
  Box(
    modifier = Modifier.size(40.dp, 24.dp).clip(CircleShape)
      .background(if (checked) Brand.Blue else Brand.G200)
      .clickable { onCheckedChange() },
    contentAlignment = if (checked) Alignment.CenterEnd else Alignment.CenterStart,
  ) {
    Box(
      modifier = Modifier.padding(horizontal = 3.dp).size(18.dp)
        .clip(CircleShape).background(Color.White),
    )
  }
}
