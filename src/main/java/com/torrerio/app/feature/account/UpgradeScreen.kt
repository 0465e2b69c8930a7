/*
 * Renders a plan picker with a brand header, five hardcoded plan cards and a confirm button,
 * driven by toast, saving and done flows from UpgradeViewModel. The current plan is resolved once
 * and the default pick is the next tier up. Tapping any non-current card changes the local
 * selection, and confirming passes that plan name to model.upgrade. When done turns true, the
 * screen waits briefly and then calls onBack. PlanCard draws one card and takes its current and
 * selected state from the caller.
 */
package com.torrerio.app.feature.account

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
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.alpha
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.koin.compose.viewmodel.koinViewModel
import com.torrerio.app.feature.onboarding.ui.BackButton
import com.torrerio.app.feature.onboarding.ui.VBrand
import com.torrerio.app.feature.onboarding.ui.VButton
import com.torrerio.app.ui.tr
import kotlinx.coroutines.delay

/**
 * Choose / upgrade your plan. Picking a plan and confirming hands it to the
 * view model's upgrade; no billing logic here.
 */
@Composable
fun UpgradeScreen(onBack: () -> Unit, model: UpgradeViewModel = koinViewModel()) {
    // Lifecycle-aware collection, so these values only update while the screen is at least
    // started, and each change recomposes the screen.
    val toast by model.toast.collectAsStateWithLifecycle()
    val saving by model.saving.collectAsStateWithLifecycle()
    val done by model.done.collectAsStateWithLifecycle()

    // Plan rate card (price per month).
    val plans = listOf(
        UpPlan("Park", tr("plan_park"), tr("plan_park_desc"), "$5", listOf(
            tr("feat_mobile_line") to false, tr("feat_receive_2fa") to false, tr("feat_instant_port") to true)),
        UpPlan("Essential", tr("plan_essential"), tr("plan_essential_desc"), "$6.99", listOf(
            tr("feat_100_min") to false, tr("feat_100_texts") to false, tr("feat_call_forwarding") to true), popular = true),
        UpPlan("Plus", tr("plan_plus"), tr("plan_plus_desc"), "$16.99", listOf(
            tr("feat_1000_min") to false, tr("feat_1000_texts") to false, tr("feat_fwd_us_canada") to true)),
        UpPlan("Unlimited", tr("plan_unlimited"), tr("plan_unlimited_desc"), "$24.99", listOf(
            tr("feat_unlimited_calling") to false, tr("feat_unlimited_texts") to false, tr("feat_custom_greeting_words") to true)),
        UpPlan("Business", tr("plan_business"), tr("plan_business_desc"), "$59.99", listOf(
            tr("feat_ivr_press1") to false, tr("feat_multi_user") to false, tr("feat_priority_support") to true)),
    )
    // Tier order, lowest first.
    val planNames = listOf("Park", "Essential", "Plus", "Unlimited", "Business")
    // Current plan, falling back to Essential when the stored name is unknown.
    val currentPlanName = remember {
        // remember has no keys, so model.currentPlan() is matched only on first composition and
        // later changes are not picked up. Example: "plus" matches "Plus" ignoring case, while
        // "gold" matches nothing and falls back to "Essential".
        planNames.firstOrNull { it.equals(model.currentPlan(), ignoreCase = true) } ?: "Essential"
    }
    // The fallback guarantees the name is in planNames, so the index is 0..4 and never -1.
    val currentIdx = planNames.indexOf(currentPlanName)
    // True only for index 4 (Business). The default pick is getOrNull(currentIdx + 1), which is
    // null exactly in this case.
    val onTop = currentIdx >= planNames.size - 1
    // Default selection: the tier above current; on the top tier nothing is
    // selected and the CTA shows "On the top plan" so upgrading can't fire.
    var selectedPlan by remember { mutableStateOf(planNames.getOrNull(currentIdx + 1)) }

    AccountToast(toast) { model.consumeToast() }
    // Keyed on done, so the effect restarts whenever done changes. If done goes back to false
    // during the 1200 ms delay, the running effect is cancelled and onBack is not called.
    LaunchedEffect(done) { if (done) { delay(1200); onBack() } }

    Column(Modifier.fillMaxSize().background(Color.White)) {
        // The background comes before statusBar() in the chain, so the brush also paints behind
        // the status bar while the text is pushed below it.
        Column(Modifier.fillMaxWidth().background(VBrand.heroBrush).statusBar()
            .padding(start = 22.dp, top = 12.dp, end = 22.dp, bottom = 24.dp)) {
            BackButton(onBack, color = Color.White.copy(alpha = 0.75f))
            Spacer(Modifier.height(14.dp))
            Text(tr("account_my_plan"), color = Color.White, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(4.dp))
            Text(tr("account_free_cancel"), color = Color.White.copy(alpha = 0.75f), fontSize = 13.sp)
        }

        Column(Modifier.verticalScroll(rememberScrollState()).padding(16.dp)) {
            Box(Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(VBrand.soft)
                .border(1.dp, Color(0xFFBFDBFE), RoundedCornerShape(12.dp))
                .padding(horizontal = 14.dp, vertical = 11.dp)) {
                Text(tr("account_upgrade_banner"), color = Color(0xFF1E40AF), fontSize = 12.sp, lineHeight = 18.sp)
            }
            Spacer(Modifier.height(14.dp))
            plans.forEach { plan ->
                val isCurrent = plan.name == currentPlanName
                val isPick = plan.name == selectedPlan
                // Non-current cards are selectable even when they are below the current tier.
                // Example: with Plus current, the default pick is Unlimited, but tapping Park
                // selects Park.
                PlanCard(plan, isCurrent, isPick) { if (!isCurrent) selectedPlan = plan.name }
                Spacer(Modifier.height(14.dp))
            }
            Spacer(Modifier.height(2.dp))
            // sel is null only if selectedPlan is null, because every name in planNames also
            // appears in plans.
            val sel = plans.firstOrNull { it.name == selectedPlan }
            val ctaLabel = when {
                onTop -> tr("account_on_top_plan")
                // selectedPlan is a delegated var, so Kotlin cannot smart-cast it after the null
                // check. That is why the fallback uses !!.
                selectedPlan != null ->
                    tr("account_choose_plan_cta").replace("{plan}", sel?.displayName ?: selectedPlan!!)
                else -> tr("account_choose_a_plan")
            }
            VButton(ctaLabel,
                {
                    // This repeats the enabled gate, so a click that arrives anyway still cannot
                    // upgrade from the top tier or without a selection.
                    if (!onTop) selectedPlan?.let { model.upgrade(it) }
                },
                enabled = !onTop && selectedPlan != null,
                loading = saving)
            Spacer(Modifier.height(10.dp))
            Text(tr("account_free_cancel"), textAlign = TextAlign.Center, color = VBrand.g400,
                fontSize = 11.5.sp, fontWeight = FontWeight.Normal, modifier = Modifier.fillMaxWidth())
            Spacer(Modifier.height(30.dp))
        }
    }
}

/**
 * Draws one plan card. Current plans get no click handler and are dimmed to 55% alpha. The
 * selected card gets a blue 2 dp border. A badge appears above the title, and the current-plan
 * badge takes priority over the popular one.
 */
@Composable
private fun PlanCard(plan: UpPlan, current: Boolean, selected: Boolean, onSelect: () -> Unit) {
    // Clip is applied before background and border, so both follow the 16 dp rounded shape.
    Column(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Color.White)
            .border(2.dp, if (selected) VBrand.blue else VBrand.g100, RoundedCornerShape(16.dp))
            .then(if (current) Modifier else Modifier.clickable { onSelect() })
            .then(if (current) Modifier.alpha(0.55f) else Modifier)
            .padding(18.dp),
    ) {
        // With Essential current, the card shows "current plan" and not "most popular", because
        // the first matching branch wins.
        when {
            current -> { Box(Modifier.clip(RoundedCornerShape(20.dp)).background(VBrand.g100)
                .padding(horizontal = 9.dp, vertical = 3.dp)) {
                Text(tr("account_current_plan"), color = VBrand.g500, fontSize = 10.sp, fontWeight = FontWeight.ExtraBold) }
                Spacer(Modifier.height(8.dp)) }
            plan.popular -> { Box(Modifier.clip(RoundedCornerShape(20.dp)).background(VBrand.blue)
                .padding(horizontal = 9.dp, vertical = 3.dp)) {
                Text(tr("account_most_popular"), color = Color.White, fontSize = 10.sp, fontWeight = FontWeight.ExtraBold) }
                Spacer(Modifier.height(8.dp)) }
        }
        Row(Modifier.fillMaxWidth(), verticalAlignment = Alignment.Top, horizontalArrangement = Arrangement.SpaceBetween) {
            // weight(1f) lets the name and tagline take the leftover width, so the price row keeps
            // its natural size on the right.
            Column(Modifier.weight(1f)) {
                Text(plan.displayName, color = VBrand.g900, fontSize = 16.sp, fontWeight = FontWeight.ExtraBold)
                Text(plan.tagline, color = VBrand.g500, fontSize = 11.5.sp, modifier = Modifier.padding(top = 2.dp))
            }
            Row(verticalAlignment = Alignment.Bottom) {
                Text(plan.price, color = VBrand.g900, fontSize = 20.sp, fontWeight = FontWeight.ExtraBold)
                Text(tr("account_per_mo"), color = VBrand.g500, fontSize = 12.sp, modifier = Modifier.padding(bottom = 2.dp))
            }
        }
        Spacer(Modifier.height(10.dp))
        // Each feature is a Pair of text and flag. A true flag greys both the bullet and the text;
        // in the rate card, that is the third feature of every plan.
        plan.feats.forEach { (text, meteredOff) ->
            Row(Modifier.padding(vertical = 2.dp), verticalAlignment = Alignment.Top) {
                Text("• ", color = if (meteredOff) VBrand.g300 else VBrand.blue, fontSize = 12.sp)
                Text(text, color = if (meteredOff) VBrand.g400 else VBrand.g700, fontSize = 12.sp, lineHeight = 17.sp)
            }
        }
    }
}

/**
 * Wraps statusBarsPadding so the header chain reads as one call. Its position after background
 * decides where the inset padding applies.
 */
private fun Modifier.statusBar(): Modifier = this.statusBarsPadding()
