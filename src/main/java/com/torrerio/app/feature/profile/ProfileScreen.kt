/*
 * Renders the account profile page as one vertically scrolling column: a gradient hero, then a
 * stack of PfCard sections made of PfRow entries, with the language dialog drawn after the column.
 * User data is read once from the view model. Call and message counts and the current language are
 * collected as lifecycle-aware state, so a change in any of them recomposes the screen. Each row
 * either calls a navigation callback, flips local switch state, or sets a toast string that
 * ToastHost shows and then clears through onConsumed. Picking a language calls Strings.setLang,
 * and the collected lang then refreshes the labels, the plan text and the check marks.
 */
package com.torrerio.app.feature.profile

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.koin.compose.viewmodel.koinViewModel
import com.torrerio.app.feature.auth.ToastHost
import com.torrerio.app.feature.onboarding.ui.VBrand
import com.torrerio.app.feature.settings.PfCard
import com.torrerio.app.feature.settings.PfRow
import com.torrerio.app.ui.theme.torreRioSerif
import com.torrerio.app.ui.tr
import com.torrerio.shared.i18n.Lang
import com.torrerio.shared.i18n.Strings

/**
 * ProfileScreen.
 * Layout (top→bottom): hero (avatar + name/email + plan badge + Calls/Messages
 * stats) → My Plan & Account (edit profile, plan, billing) → Preferences (language,
 * notifications, SMS, ringtone, appearance, text size) → Security (change password,
 * two-factor, login activity, privacy policy) →
 * Support (Help Center, rate, Terms, About version) → Log out → footer.
 *
 * Notification + SMS toggles are local state only (not persisted). Account,
 * security, privacy and terms rows go through the callbacks;
 * ringtone, appearance, text size, help center, rate and about show a toast.
 */
@Composable
fun ProfileScreen(
    onBack: () -> Unit = {},
    onChangePassword: () -> Unit = {},
    onLoginActivity: () -> Unit = {},
    onPrivacy: () -> Unit = {},
    onTerms: () -> Unit = {},
    onTwoFactor: () -> Unit = {},
    onEditProfile: () -> Unit = {},
    onUpgrade: () -> Unit = {},
    onBilling: () -> Unit = {},
    onLoggedOut: () -> Unit,
    model: ProfileViewModel = koinViewModel(),
) {
    // The user snapshot is taken once, when the screen enters composition. This remember has no
    // key, so later recompositions reuse it instead of calling currentUser() again.
    val user = remember { model.currentUser() }
    // Both counts are collected only while the lifecycle is at least STARTED, and each new value
    // recomposes the stat row in the hero.
    val callCount by model.callCount.collectAsStateWithLifecycle()
    val messageCount by model.messageCount.collectAsStateWithLifecycle()

    // Null means no toast is pending. With the default structural-equality policy, assigning the
    // same text again while it is still pending causes no recomposition.
    var toast by remember { mutableStateOf<String?>(null) }
    var showLangPicker by remember { mutableStateOf(false) }
    // The collected language is a key for planLabelText below. It also drives the dialog's check
    // marks, so switching language refreshes both.
    val lang by Strings.lang.collectAsStateWithLifecycle()
    // Any language other than ZH is shown as English (US).
    val langName = if (lang == Lang.ZH) "中文（简体）" else "English (US)"
    // Plain remember keeps these defaults (notifications on, SMS off) only while the screen stays
    // in composition. They come back whenever it is recreated.
    var notifActive by remember { mutableStateOf(true) }
    var smsActive by remember { mutableStateOf(false) }

    val bg = VBrand.g50

    // Splitting on single spaces leaves empty pieces between repeated spaces, and the filter drops
    // them. For example, "x  yy z" trims and splits to x, "", yy, z, which filters to x, yy, z.
    // The first letters of the first two words give "XY". A one-word name gives one letter, and a
    // null or blank name gives an empty string.
    val initials = remember(user) {
        val name = user?.displayName?.trim().orEmpty()
        val parts = name.split(" ").filter { it.isNotEmpty() }
        val a = parts.getOrNull(0)?.firstOrNull()?.toString().orEmpty()
        val b = parts.getOrNull(1)?.firstOrNull()?.toString().orEmpty()
        (a + b).uppercase()
    }
    // A null or blank plan falls back to Essential. Only the first character is uppercased, so
    // "gold plus" becomes "Gold plus" and "PRO" stays "PRO". Strings.t picks the template for the
    // current language, which is why lang is a key. The {plan} placeholder is then replaced with
    // the name.
    val planLabelText = remember(user, lang) {
        val raw = user?.plan?.takeIf { it.isNotBlank() } ?: "Essential"
        val name = raw.replaceFirstChar { it.uppercase() }
        Strings.t("account_plan_name").replace("{plan}", name)
    }

    // ToastHost gets the pending text and resets it through onConsumed, so a later assignment to
    // toast can show a message again.
    ToastHost(
        toast,
        onConsumed = { toast = null },
    )

    // The hero is inside the scrolled column, so it scrolls away with the cards rather than
    // staying pinned.
    Column(
        Modifier.fillMaxSize().background(bg).verticalScroll(rememberScrollState())
    ) {
        // ── Hero banner: navy → blue gradient. No top bar; `onBack` is
        // accepted but not used here.
        Column(
            Modifier
                .fillMaxWidth()
                .background(
                    Brush.linearGradient(
                        0f to Color(0xFF0F2044),
                        0.55f to Color(0xFF1A3A8A),
                        1f to VBrand.blue,
                    )
                )
                .statusBarsPadding(),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // This gap is added below the status-bar inset applied by statusBarsPadding on the
            // hero column.
            Spacer(Modifier.height(44.dp))
            // The 3dp padding comes after the outer background, so the outer gradient shows as a
            // ring around the inner disc, which is inset by 3dp.
            Box(
                Modifier.size(78.dp).clip(CircleShape)
                    .background(Brush.linearGradient(listOf(Color(0xFF38BDF8), VBrand.blue, VBrand.navy)))
                    .padding(3.dp),
                contentAlignment = Alignment.Center,
            ) {
                Box(
                    Modifier.fillMaxSize().clip(CircleShape)
                        .background(Brush.linearGradient(listOf(Color(0xFF1E3A8A), VBrand.blue))),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(initials, color = Color.White, fontSize = 22.sp, fontWeight = FontWeight.ExtraBold)
                }
            }
            Spacer(Modifier.height(12.dp))
            // An em dash stands in for a missing user, and the email line falls back to an empty
            // string, so the hero keeps its layout either way.
            Text(user?.displayName ?: "—", color = Color.White, fontSize = 19.sp, fontFamily = com.torrerio.app.ui.theme.torreRioSerif)
            Spacer(Modifier.height(3.dp))
            Text(user?.email ?: "", color = Color.White.copy(alpha = 0.60f), fontSize = 11.5.sp)

            Spacer(Modifier.height(14.dp))
            // Plan badge — account_plan_name with the user's plan (Essential when none).
            Box(
                Modifier.clip(RoundedCornerShape(20.dp))
                    .background(Color.White.copy(alpha = 0.15f))
                    .padding(horizontal = 12.dp, vertical = 5.dp),
                contentAlignment = Alignment.TopStart,
            ) {
                Text(
                    planLabelText,
                    color = Color.White, fontSize = 11.sp, fontWeight = FontWeight.Bold,
                )
            }
            Spacer(Modifier.height(20.dp))
            // Each ProfileStat takes weight(1f), so the two counters split the row width equally
            // around the fixed-width divider.
            Row(
                Modifier.fillMaxWidth().background(Color.Black.copy(alpha = 0.15f)),
                verticalAlignment = Alignment.Top,
            ) {
                // Calls / Messages counters; neither is clickable.
                ProfileStat(callCount.toString(), tr("profile_stat_calls"))
                // The divider is 48dp tall, a fixed height independent of the stats' content.
                StatDivider()
                ProfileStat(messageCount.toString(), tr("profile_stat_messages"))
            }
        }

        Spacer(Modifier.height(14.dp))
        // My plan & account: edit profile, plan, billing.
        Box(Modifier.padding(horizontal = 16.dp), contentAlignment = Alignment.TopStart) {
            PfCard(tr("profile_plan_account")) {
                PfRow(tr("edit_profile"), { Dot(VBrand.g100) }, VBrand.g100,
                    subLabel = tr("profile_edit_sub"), onClick = onEditProfile)
                // Reusing planLabelText keeps this subtitle and the hero badge identical.
                PfRow(tr("profile_my_plan"), { Dot(VBrand.g100) }, VBrand.g100,
                    subLabel = planLabelText, value = tr("profile_manage"), onClick = onUpgrade)
                PfRow(tr("billing"), { Dot(VBrand.g100) }, VBrand.g100,
                    subLabel = tr("profile_billing_sub"), showDivider = false, onClick = onBilling)
            }
        }

        Spacer(Modifier.height(14.dp))
        // Preferences
        Box(Modifier.padding(horizontal = 16.dp), contentAlignment = Alignment.TopStart) {
            PfCard(tr("preferences")) {
                PfRow(tr("language"), { Dot(VBrand.g100) }, VBrand.g100, value = langName,
                    onClick = { showLangPicker = true })
                // The Switch and the row click both flip the same state, so a tap anywhere on the
                // row toggles it.
                PfRow(tr("settings_push_notifications"), { Dot(Color(0xFFD1E3FD)) }, Color(0xFFECFDF5),
                    showChevron = false,
                    actionContent = { Switch(checked = notifActive, onCheckedChange = { notifActive = it }) },
                    onClick = { notifActive = !notifActive })
                PfRow(tr("profile_sms_notifications"), { Dot(VBrand.soft) }, VBrand.soft,
                    showChevron = false,
                    actionContent = { Switch(checked = smsActive, onCheckedChange = { smsActive = it }) },
                    onClick = { smsActive = !smsActive })
                // Placeholder: tapping shows a "coming soon" toast.
                PfRow(tr("settings_ringtone"), { Dot(Color(0xFFFFF6C7)) }, Color(0xFFFEF3C7),
                    subLabel = tr("settings_ringtone_classic"),
                    onClick = { toast = Strings.t("settings_ringtone_soon") })
                // Strings.t runs inside the click lambda, so the toast text is resolved in
                // whatever language is active at tap time.
                PfRow(tr("settings_appearance"), { Dot(VBrand.g100) }, VBrand.g100, value = tr("settings_appearance_light"),
                    onClick = { toast = Strings.t("settings_appearance_soon") })
                PfRow(tr("profile_text_size"), { Dot(VBrand.g100) }, VBrand.g100, value = tr("profile_text_size_default"),
                    showDivider = false,
                    onClick = { toast = Strings.t("profile_text_size_soon") })
            }
        }

        Spacer(Modifier.height(14.dp))
        // Security
        Box(Modifier.padding(horizontal = 16.dp), contentAlignment = Alignment.TopStart) {
            PfCard(tr("security")) {
                PfRow(tr("change_password"), { Dot(VBrand.g100) }, VBrand.g100, onClick = onChangePassword)
                PfRow(tr("account_2fa_title"), { Dot(VBrand.g100) }, VBrand.g100, onClick = onTwoFactor)
                PfRow(tr("account_login_activity"), { Dot(VBrand.g100) }, VBrand.g100,
                    subLabel = tr("profile_login_activity_sub"),
                    onClick = onLoginActivity)
                PfRow(tr("profile_privacy_policy"), { Dot(Color(0xFFD1E3FD)) }, Color(0xFFECFDF5),
                    showDivider = false, onClick = onPrivacy)
            }
        }

        Spacer(Modifier.height(14.dp))
        // Support
        Box(Modifier.padding(horizontal = 16.dp), contentAlignment = Alignment.TopStart) {
            PfCard(tr("support")) {
                PfRow(tr("settings_help_center"), { Dot(Color(0xFFD1E3FD)) }, Color(0xFFECFDF5),
                    subLabel = tr("profile_help_sub"),
                    onClick = { toast = Strings.t("profile_help_soon") })
                PfRow(tr("settings_rate_torrerio"), { Dot(Color(0xFFFDEED7)) }, Color(0xFFFFFBEB),
                    subLabel = tr("profile_rate_sub"),
                    onClick = { toast = Strings.t("profile_rate_thanks") })
                PfRow(tr("settings_terms"), { Dot(VBrand.g100) }, VBrand.g100, onClick = onTerms)
                // The version literal is substituted into settings_version here and again in the
                // toast, so both places have to change together.
                PfRow(tr("settings_about_torrerio"), { Dot(VBrand.g100) }, VBrand.g100,
                    subLabel = tr("settings_version").replace("{v}", "1.0.0"),
                    showDivider = false,
                    onClick = { toast = "TorreRio · ${Strings.t("settings_version").replace("{v}", "1.0.0")}" })
            }
        }

        Spacer(Modifier.height(14.dp))
        // Logout in its own untitled card, with the same 16dp horizontal inset
        // as the section cards above it.
        Box(Modifier.padding(horizontal = 16.dp), contentAlignment = Alignment.TopStart) {
            PfCard {
                // All logout behaviour sits in ProfileLogoutRow, which receives the view model and
                // the onLoggedOut callback.
                ProfileLogoutRow(model, onLoggedOut)
            }
        }

        Spacer(Modifier.height(16.dp))
        // The footer is a literal rather than a tr key, so it reads the same in every language.
        Text("© 2026 TorreRio · All rights reserved.",
            Modifier.fillMaxWidth().padding(horizontal = 24.dp),
            color = VBrand.g400, fontSize = 10.sp, textAlign = TextAlign.Center)
        Spacer(Modifier.height(28.dp))
    }

    // The dialog is declared outside the scrolling column, so it overlays the page, not scrolling
    // with it.
    if (showLangPicker) {
        AlertDialog(
            onDismissRequest = { showLangPicker = false },
            // Each option shows the language's own name.
            title = { Text(tr("settings_select_language"), color = VBrand.g900, fontSize = 15.sp, fontWeight = FontWeight.Bold) },
            text = { Column {
                // After setLang the collected lang emits and the check mark moves. The dialog
                // closes in the same click, so the user doesn't need a confirm button.
                LangOption("English", "English (US)", lang == Lang.EN,
                    onClick = { Strings.setLang(Lang.EN); showLangPicker = false })
                LangOption("Chinese Simplified", "中文（简体）", lang == Lang.ZH,
                    onClick = { Strings.setLang(Lang.ZH); showLangPicker = false })
            } },
            confirmButton = {},
            dismissButton = { TextButton(onClick = { showLangPicker = false }) { Text(tr("cancel"), color = VBrand.g500) } },
        )
    }
}

/**
 * Declared on RowScope so it can use weight inside the hero's Row. When onClick is null no
 * clickable modifier is added. Otherwise clickable comes before padding, so the touch area
 * includes the vertical padding.
 */
@Composable
private fun RowScope.ProfileStat(
    value: String,
    label: String,
    compact: Boolean = false,
    onClick: (() -> Unit)? = null,
) {
    Column(
        Modifier.weight(1f)
            .then(if (onClick != null) Modifier.clickable(onClick = onClick) else Modifier)
            .padding(vertical = 12.dp),
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        // compact shrinks only the value text, from 16sp to 11.5sp. The label size stays the same.
        Text(value, color = Color.White, fontSize = if (compact) 11.5.sp else 16.sp,
            fontWeight = FontWeight.ExtraBold, fontFamily = com.torrerio.app.ui.theme.torreRioSerif)
        Spacer(Modifier.height(2.dp))
        Text(label.uppercase(), color = Color.White.copy(alpha = 0.50f),
            fontSize = 9.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.6.sp)
    }
}

@Composable
private fun StatDivider() {
    // A 1dp-wide translucent white line that separates the two stats.
    Box(Modifier.width(1.dp).height(48.dp).background(Color.White.copy(alpha = 0.08f)))
}

/**
 * The whole row width is clickable, and SpaceBetween pushes the check mark to the trailing edge.
 */
@Composable private fun LangOption(label: String, sub: String, selected: Boolean, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().clickable(onClick = onClick).padding(vertical = 10.dp),
        horizontalArrangement = Arrangement.SpaceBetween,
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Column {
            Text(label, color = VBrand.g900, fontSize = 13.sp, fontWeight = FontWeight.SemiBold)
            Text(sub, color = VBrand.g500, fontSize = 11.sp)
        }
        // Only the option that matches the current language shows the check mark.
        if (selected) Text("✓", color = VBrand.blue, fontWeight = FontWeight.Bold)
    }
}

@Composable
private fun Dot(color: Color) {
    // An 18dp filled circle that every PfRow on this screen uses as its icon, with only the colour
    // varying.
    Box(Modifier.size(18.dp).clip(CircleShape).background(color))
}
