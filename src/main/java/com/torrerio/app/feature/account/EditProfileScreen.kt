/*
 * Builds the profile edit screen in Compose. It reads the current user once from the view model
 * and seeds local state for the text fields and the two preference dropdowns. It collects the view
 * model's toast, saving and saved flows to drive the toast and the Save button. Save hands the
 * current local values to the view model. When `saved` becomes true, an effect keyed on it waits a
 * second and then calls `onBack`. Two private helpers draw the uppercase section headings and a
 * dropdown that shows an option's label while reporting its value.
 */
package com.torrerio.app.feature.account

import androidx.compose.foundation.background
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.koin.compose.viewmodel.koinViewModel
import com.torrerio.app.feature.onboarding.ui.VBrand
import com.torrerio.app.feature.onboarding.ui.VButtonStyle
import com.torrerio.app.feature.onboarding.ui.VButton
import com.torrerio.app.feature.onboarding.ui.VField
import com.torrerio.app.ui.tr
import kotlinx.coroutines.delay

/** Account → Edit Profile: a circular avatar (initials) with a "Change photo" label, then
    PERSONAL INFO (first / last / display name), CONTACT (read-only email with a hint, recovery
    phone) and PREFERENCES (time zone / language dropdowns), with a bottom-pinned Cancel/Save bar.
    After a successful save the Save button turns green and the screen goes back after 1s.
    Only first name, last name and language are passed to save. */
@Composable
fun EditProfileScreen(onBack: () -> Unit, vm: EditProfileViewModel = koinViewModel()) {
    // `remember` has no keys, so `currentUser()` is read once while this screen stays in
    // composition, and later changes to the user do not reseed the fields; a null user leaves
    // every seeded field empty.
    val user = remember { vm.currentUser() }
    val toast by vm.toast.collectAsStateWithLifecycle()
    val saving by vm.saving.collectAsStateWithLifecycle()
    val saved by vm.saved.collectAsStateWithLifecycle()

    // Edits change only this local state until Save is tapped; the fields start from the user's
    // stored names.
    var first by remember { mutableStateOf(user?.firstName ?: "") }
    var last by remember { mutableStateOf(user?.lastName ?: "") }
    var display by remember { mutableStateOf(user?.displayName ?: "") }
    // The phone field always starts empty rather than from the user.
    var phone by remember { mutableStateOf("") }
    val email = user?.email ?: ""

    // Each pair is (time-zone id, label); `EpDropdown` stores the id and shows the label.
    val timeZones = listOf(
        "America/Los_Angeles" to "Pacific Time (US)", "America/Denver" to "Mountain Time (US)",
        "America/Phoenix" to "Arizona (no DST)", "America/Chicago" to "Central Time (US)",
        "America/New_York" to "Eastern Time (US)", "America/Anchorage" to "Alaska",
        "Pacific/Honolulu" to "Hawaii", "Asia/Shanghai" to "China Standard Time (北京时间)",
        "Asia/Hong_Kong" to "Hong Kong", "Asia/Taipei" to "Taipei",
    )
    val languages = listOf("en" to "English (US)", "zh" to "中文 (Chinese Simplified)", "es" to "Español")
    // Both selections start at the first option (`America/Los_Angeles`, `en`), whatever the user
    // had before, and keep later picks because `remember` runs its block only once.
    var tz by remember { mutableStateOf(timeZones.first().first) }
    var lang by remember { mutableStateOf(languages.first().first) }

    // Takes the first character of each name and uppercases them, e.g. "ada" and "lovelace" give
    // "AL", an empty first name with "Smith" gives "S", and two empty names give "". A leading
    // space counts as a character.
    val initials = ((first.firstOrNull()?.toString() ?: "") + (last.firstOrNull()?.toString() ?: "")).uppercase()

    // `consumeToast` is passed as the dismiss callback, so the view model owns clearing the
    // message.
    AccountToast(text = toast, onDismiss = vm::consumeToast)

    // After a successful save, wait a second and go back.
    LaunchedEffect(saved) { if (saved) { delay(1000); onBack() } }

    // The Box layers the scrolling form under the pinned bar; the column's 96dp bottom padding
    // lets the last fields scroll clear of the bar.
    Box(Modifier.fillMaxSize().background(VBrand.g50)) {
        Column(
            modifier = Modifier
                .fillMaxSize()
                .statusBarsPadding()
                .verticalScroll(rememberScrollState())
                .padding(bottom = 96.dp),
        ) {
            // ── Avatar block ──
            Column(
                modifier = Modifier.fillMaxWidth().padding(top = 16.dp, bottom = 4.dp),
                horizontalAlignment = Alignment.CenterHorizontally,
            ) {
                Box(
                    modifier = Modifier.size(84.dp).clip(CircleShape).background(VBrand.heroBrush),
                    contentAlignment = Alignment.Center,
                ) {
                    // The avatar shows no letters when both names are empty.
                    Text(initials.ifBlank { "" }, color = Color.White, fontSize = 28.sp, fontWeight = FontWeight.Bold)
                }
                Spacer(Modifier.height(8.dp))
                Text(
                    tr("account_change_photo"),
                    modifier = Modifier.clickable { // no action
                    },
                    color = VBrand.blue, fontSize = 12.sp, fontWeight = FontWeight.Bold,
                )
            }

            Column(modifier = Modifier.padding(16.dp)) {
                // ── Personal Info ──
                EpSectionLabel(tr("account_personal_info"))
                // Each keystroke writes the state, which recomposes and refreshes the avatar
                // initials at once.
                VField(tr("account_first_name"), first, { first = it }, placeholder = tr("account_first_name_ph"))
                Spacer(Modifier.height(13.dp))
                VField(tr("account_last_name"), last, { last = it }, placeholder = tr("account_last_name_ph"))
                Spacer(Modifier.height(13.dp))
                VField(tr("account_display_name"), display, { display = it }, placeholder = tr("account_display_name_ph"))

                Spacer(Modifier.height(16.dp))
                // ── Contact ──
                EpSectionLabel(tr("account_contact"))
                // The change callback ignores input and the field is disabled, so the shown email
                // always comes from the user read at start.
                VField(tr("account_email_address"), email, {}, enabled = false)
                Text(
                    tr("account_email_readonly"),
                    modifier = Modifier.padding(top = 4.dp), color = VBrand.g500, fontSize = 10.5.sp,
                )
                Spacer(Modifier.height(13.dp))
                // The placeholder is hint text only; typed input is kept as entered, and the
                // keyboard type only selects the phone keypad.
                VField(tr("account_recovery_phone"), phone, { phone = it }, placeholder = "+1 (___) ___-____", keyboardType = KeyboardType.Phone)

                Spacer(Modifier.height(16.dp))
                // ── Preferences ──
                EpSectionLabel(tr("preferences"))
                // `onSelect` receives the option's id, not its label, so `tz` and `lang` always
                // hold ids.
                EpDropdown(label = tr("account_time_zone"), options = timeZones, selected = tz, onSelect = { tz = it })
                Spacer(Modifier.height(13.dp))
                EpDropdown(label = tr("language"), options = languages, selected = lang, onSelect = { lang = it })
            }
        }

        // ── Pinned save bar ──
        Row(
            modifier = Modifier
                .align(Alignment.BottomCenter)
                .fillMaxWidth()
                .background(Color.White)
                .padding(horizontal = 16.dp, vertical = 16.dp),
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // Cancel leaves without calling the view model, so local edits are dropped; the 1:2
            // weights give Save two thirds of the width.
            VButton(tr("cancel"), onBack, Modifier.weight(1f), style = VButtonStyle.Ghost)
            // The button reads the field values at tap time; `saved` switches its label and turns
            // it green, and `saving` shows the loading state while the save runs.
            VButton(
                if (saved) tr("account_saved") else tr("account_save_changes"),
                onClick = { vm.save(first, last, lang) },
                modifier = Modifier.weight(2f),
                style = if (saved) VButtonStyle.Green else VButtonStyle.Blue,
                loading = saving,
            )
        }
    }
}

/**
 * Headings are uppercased here, so callers pass normal-case text.
 */
@Composable
private fun EpSectionLabel(s: String) {
    Text(s.uppercase(), modifier = Modifier.padding(bottom = 10.dp), color = VBrand.g400, fontSize = 10.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 1.1.sp)
}

/** Labelled field that shows the selected option's text and opens a menu of [options] (value to text). */
@Composable
private fun EpDropdown(label: String, options: List<Pair<String, String>>, selected: String, onSelect: (String) -> Unit) {
    // Each dropdown keeps its own open flag, so opening one does not affect the other.
    var expanded by remember { mutableStateOf(false) }
    // Falls back to the raw value when it isn't among the options.
    val current = options.firstOrNull { it.first == selected }?.second ?: selected

    Column {
        Text(label, color = VBrand.g700, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        // Wrapping the row and the menu in one Box makes the menu open anchored to the row.
        Box {
            Row(
                modifier = Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(VBrand.g50)
                    .clickable { expanded = true }
                    .padding(horizontal = 14.dp, vertical = 14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Text(current, modifier = Modifier.weight(1f), color = VBrand.g900, fontSize = 13.sp)
                Icon(Icons.Filled.ArrowDropDown, contentDescription = null, tint = VBrand.g400)
            }
            DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                // A pick reports the value and then closes the menu. Choosing the option already
                // selected still calls `onSelect` and closes the menu.
                for ((value, name) in options) {
                    DropdownMenuItem(
                        text = { Text(name) },
                        onClick = {
                            onSelect(value)
                            expanded = false
                        },
                    )
                }
            }
        }
    }
}
