/*
 * Compose screens of the number purchase flow, all reading and driving one shared
 * PurchaseViewModel. ChooseScreen records a service type and opens PlansScreen. There a term and a
 * plan are picked, and the selected plan's button lets the model choose between ShopScreen and
 * CheckoutScreen. ShopScreen loads the catalogue on entry and hands a tapped number to the model.
 * CheckoutScreen totals the order, applies promo codes and, after a confirmation dialog, calls
 * activate with the success and failure callbacks. Every screen after the first observes the
 * model's state flow with lifecycle awareness, and the last three show its toasts through
 * ToastHost.
 */
package com.torrerio.app.feature.purchase

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.torrerio.app.feature.auth.ToastHost
import com.torrerio.app.feature.onboarding.ui.BackButton
import com.torrerio.app.feature.onboarding.ui.OnboardingPage
import com.torrerio.app.feature.onboarding.ui.VBrand
import com.torrerio.app.feature.onboarding.ui.VButton
import com.torrerio.app.feature.onboarding.ui.VButtonStyle
import com.torrerio.app.feature.onboarding.ui.VField
import com.torrerio.app.feature.onboarding.ui.VPill
import com.torrerio.app.feature.onboarding.ui.VSub
import com.torrerio.app.feature.onboarding.ui.VTitle
import com.torrerio.app.feature.onboarding.ui.vCardBorder
import com.torrerio.app.feature.purchase.PurchaseViewModel.Companion.fmt
import com.torrerio.app.feature.purchase.PurchaseViewModel.ServiceType
import com.torrerio.app.ui.components.LegalAgreementText
import com.torrerio.app.ui.components.PaxDialog
import com.torrerio.app.ui.tr

/** Step 1: a number picked for us (random) or a premium one from the catalogue. */
@Composable
fun ChooseScreen(
    model: PurchaseViewModel,
    onClose: () -> Unit,
    onPlans: () -> Unit,
    onNumberPicked: () -> Unit,
) {
    OnboardingPage {
        BackButton(onClose)
        Text(tr("step_1_of_3"), color = VBrand.blue, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        VTitle(tr("add_a_number"))
        VSub(tr("choose_hero_sub"))
        // selectService runs before onPlans, so the choice is already on the shared model when the
        // next screen is shown.
        ServiceCard(
            tr("svc_random_title"), tr("svc_badge_monthly"), tr("svc_random_desc"),
            listOf(tr("svc_from_499"), tr("svc_instant"), tr("svc_us_canada"), tr("svc_receive_sms"), tr("svc_launching_soon")),
        ) { model.selectService(ServiceType.RANDOM); onPlans() }
        // Only this card passes a tag. That both adds the amber pill and turns on the highlighted
        // border, because ServiceCard hands tag != null to vCardBorder.
        ServiceCard(
            tr("svc_premium_title"), tr("svc_badge_onetime"), tr("svc_premium_desc"),
            listOf(tr("svc_from_10"), tr("svc_memorable"), tr("svc_exclusively_yours"), tr("svc_keep_forever"), tr("svc_collectible")),
            tag = tr("svc_popular"),
        ) { model.selectService(ServiceType.PREMIUM); onPlans() }
    }
}

/**
 * A tappable service card: a title row with an optional tag pill and a badge pill, a description,
 * then one text line for each entry in lines.
 */
@Composable
private fun ServiceCard(title: String, badge: String, desc: String, lines: List<String>, tag: String? = null, onClick: () -> Unit) {
    // clip comes before background and clickable, so the white fill and the press ripple are both
    // cut to the 24dp rounded corners.
    Column(
        Modifier.fillMaxWidth().vCardBorder(tag != null).clip(RoundedCornerShape(24.dp)).background(Color.White)
            .clickable(onClick = onClick).padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(title, Modifier.weight(1f), color = VBrand.g900, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            // The title has weight 1f, so the pills always sit at the right edge. Without a tag
            // the badge stands there alone, with no extra gap.
            tag?.let { VPill(it, VBrand.amber, Color.White); Spacer(Modifier.width(6.dp)) }
            VPill(badge, VBrand.soft, VBrand.blue)
        }
        VSub(desc)
        lines.forEach { Text(it, color = VBrand.g700, fontSize = 13.sp) }
    }
}

/** The plans of the pricing table, with the strings that describe each. */
private val PLANS = listOf(
    Triple("Park", "plan_park", listOf("feat_1_number")),
    Triple("Essential", "plan_essential", listOf("feat_1_number", "feat_100_min", "feat_100_texts", "feat_verification")),
    Triple("Plus", "plan_plus", listOf("feat_1_number", "feat_1000_min", "feat_1000_texts", "feat_fwd_us_canada", "feat_custom_greeting")),
    Triple("Unlimited", "plan_unlimited", listOf("feat_unlimited_calling", "feat_unlimited_texts", "feat_fwd_voicemail", "feat_custom_greeting_words", "feat_priority_support")),
    Triple("Business", "plan_business", listOf("feat_multi_user", "feat_ivr", "feat_mobile_line", "feat_receive_2fa", "feat_instant_port")),
)

/** Step 2: the term, then a plan; its button goes on to the shop (premium) or checkout (random). */
@Composable
fun PlansScreen(
    vm: PurchaseViewModel,
    onBack: () -> Unit,
    onContinue: (underPlan: Boolean) -> Unit,
) {
    val s by vm.state.collectAsStateWithLifecycle()
    OnboardingPage {
        BackButton(onBack)
        VTitle(tr("your_plan"))
        VSub(tr("plans_hero_sub"))
        Row(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // Terms are counts of months: 1, 6 and 12. A chip is filled blue when it equals the
            // state's planTerm, and tapping it passes that count to selectPlanTerm.
            listOf(1 to "term_1_month", 6 to "term_6_months", 12 to "term_1_year").forEach { (term, key) ->
                val on = s.planTerm == term
                Column(
                    Modifier.weight(1f).clip(RoundedCornerShape(12.dp)).background(if (on) VBrand.blue else VBrand.g100)
                        .clickable { vm.selectPlanTerm(term) }.padding(vertical = 10.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) {
                    Text(tr(key), color = if (on) Color.White else VBrand.g700, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                    // The saving line is shown only for a term whose termSavePct is above zero; a
                    // term with no saving shows just its name.
                    if (vm.termSavePct(term) > 0) {
                        // The {pct} placeholder in the translated text is replaced by
                        // termSavePct's value as text. The colour follows the chip: white on the
                        // selected blue chip, green otherwise.
                        Text(tr("save_pct").replace("{pct}", vm.termSavePct(term).toString()), color = if (on) Color.White else VBrand.green, fontSize = 11.sp)
                    }
                }
            }
        }
        // Plans are matched by the first Triple element, the English name. selectPlan receives
        // this name, and a card counts as selected when the state's planName equals it. The second
        // element is the string key, and the description key adds "_desc" to it, e.g. plan_plus
        // gives plan_plus_desc.
        PLANS.forEach { (name, key, features) ->
            val selected = s.planName == name
            // A tap works in two steps. On an unselected card it only selects that plan. On the
            // selected card, whether the card or its button is tapped, proceedAfterPlan picks
            // between the shop and checkout callbacks, which report true and false to onContinue.
            // Prices use the state's current term, so changing the term reprices every card. The
            // Essential card always carries the most-popular pill, selected or not.
            PlanCard(
                title = tr(key),
                background = SolidColor(if (selected) VBrand.soft else Color.White),
                subtitle = tr("${key}_desc"),
                price = "$" + fmt(vm.termTotal(name, s.planTerm)) to "$" + fmt(vm.monthlyEq(name, s.planTerm)),
                period = "/ " + vm.termLabel(s.planTerm),
                features = features.map { tr(it) },
                extras = if (name == "Essential") listOf(tr("badge_most_popular")) else emptyList(),
                highlighted = selected,
                enabled = true,
                cta = vm.planCtaText(),
                onClick = {
                    if (selected) vm.proceedAfterPlan(onShop = { onContinue(true) }, onCheckout = { onContinue(false) })
                    else vm.selectPlan(name)
                },
            )
        }
        // A closing note under the pricing table.
        VSub(tr("plans_preview_note"))
    }
}

/**
 * One plan: name, description, term price (with the monthly equivalent), features and tags. A tap
 * on an unselected card selects it; the selected card shows [cta] and goes on.
 */
@Composable
fun PlanCard(
    title: String,
    background: Brush,
    subtitle: String,
    price: Pair<String, String>,
    period: String,
    features: List<String>,
    extras: List<String>,
    highlighted: Boolean,
    enabled: Boolean,
    cta: String,
    onClick: () -> Unit,
) {
    // The enabled flag switches off both taps on the card and the CTA button below, so it governs
    // every path to onClick.
    Column(
        Modifier.fillMaxWidth().vCardBorder(highlighted).clip(RoundedCornerShape(24.dp)).background(background)
            .clickable(enabled = enabled, onClick = onClick).padding(18.dp),
        verticalArrangement = Arrangement.spacedBy(6.dp),
    ) {
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(title, Modifier.weight(1f), color = VBrand.g900, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            extras.forEach { VPill(it, VBrand.blue, Color.White) }
        }
        VSub(subtitle)
        // The term total is in large type with the period right after it. The weighted spacer
        // pushes the monthly equivalent (price.second) to the far right.
        Row(verticalAlignment = Alignment.Bottom) {
            Text(price.first, color = VBrand.g900, fontSize = 24.sp, fontWeight = FontWeight.Bold)
            Text(" $period", color = VBrand.g500, fontSize = 13.sp)
            Spacer(Modifier.weight(1f))
            Text(price.second, color = VBrand.g500, fontSize = 13.sp)
        }
        features.forEach { Text("✓ $it", color = VBrand.g700, fontSize = 13.sp) }
        // The CTA appears only on the highlighted card and calls the same onClick as the card
        // itself.
        if (highlighted) VButton(cta, onClick, enabled = enabled)
    }
}

/**
 * The first element of each pair is the filter value passed to setChip and compared with the
 * state's activeChip. The second element is only the label's string key.
 */
private val CHIPS = listOf("All" to "chip_all", "Premium" to "chip_premium", "Repeating" to "chip_repeating", "Sequential" to "chip_sequential", "Round" to "chip_round")

/** Premium catalogue: search, pattern chips, and a tap on a number takes it to checkout. */
@Composable
fun ShopScreen(
    vm: PurchaseViewModel,
    onBack: () -> Unit,
    onPurchased: () -> Unit,
) {
    val s by vm.state.collectAsStateWithLifecycle()
    // LaunchedEffect keyed on Unit runs loadCatalog once each time the screen enters composition,
    // not on every recomposition.
    LaunchedEffect(Unit) { vm.loadCatalog() }
    OnboardingPage {
        BackButton(onBack)
        VTitle(tr("premium_numbers"))
        VSub(tr("shop_hero_sub"))
        // The search field shows the state's shopSearch and sends every edit to setShopSearch, so
        // the text shown is always the model's copy.
        OutlinedTextField(
            s.shopSearch, vm::setShopSearch, Modifier.fillMaxWidth(),
            placeholder = { Text(tr("shop_search_ph")) }, singleLine = true, shape = RoundedCornerShape(12.dp),
        )
        Row(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
            CHIPS.forEach { (chip, key) ->
                val on = s.activeChip == chip
                Text(
                    tr(key),
                    Modifier.clip(RoundedCornerShape(20.dp)).background(if (on) VBrand.blue else VBrand.g100)
                        .clickable { vm.setChip(chip) }.padding(horizontal = 10.dp, vertical = 6.dp),
                    color = if (on) Color.White else VBrand.g700, fontSize = 12.sp,
                )
            }
        }
        // The visible list is asked for from the model on each recomposition of this page.
        val list = vm.visibleCatalog()
        // At most one status line is shown. Loading comes before an error, and the empty message
        // appears only when neither applies. The rows below are drawn from list in every case.
        when {
            s.catalogLoading -> VSub(tr("loading_numbers"))
            // Tapping the error text calls loadCatalog again.
            s.catalogError != null -> Text(s.catalogError.orEmpty(), Modifier.clickable(onClick = vm::loadCatalog), color = VBrand.red, fontSize = 13.sp)
            list.isEmpty() -> VSub(tr("no_numbers_available"))
        }
        // chooseNumber runs before onPurchased, so the number is on the model before the next
        // screen is shown.
        list.forEach { n ->
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Color.White)
                    .clickable { vm.chooseNumber(n); onPurchased() }.padding(14.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Column(Modifier.weight(1f)) {
                    Text(n.display, color = VBrand.g900, fontSize = 17.sp, fontWeight = FontWeight.Bold)
                    // The {ac} placeholder takes the number's areaCode.
                    Text(tr("area_code_us").replace("{ac}", n.areaCode), color = VBrand.g500, fontSize = 12.sp)
                }
                Column(horizontalAlignment = Alignment.End) {
                    // The tier label is skipped when it is empty or only whitespace.
                    if (n.tier.isNotBlank()) Text(n.tier, color = VBrand.amber, fontSize = 12.sp)
                    // priceMinor is in hundredths: 1999 becomes 19.99 before it is passed to fmt.
                    Text("$" + fmt(n.priceMinor / 100.0) + tr("one_time_suffix"), color = VBrand.g700, fontSize = 13.sp)
                }
            }
        }
        VSub(tr("shop_assign_note"))
    }
}

/** Order summary, promo code and the no-charge activation (reserve, then activate). */
@Composable
fun CheckoutScreen(
    vm: PurchaseViewModel,
    onBack: () -> Unit,
    onSuccess: () -> Unit,
    onFailure: () -> Unit,
    onTerms: () -> Unit,
    onPrivacy: () -> Unit,
) {
    val s by vm.state.collectAsStateWithLifecycle()
    // confirm uses plain remember, not rememberSaveable, so an open confirmation dialog is not
    // kept across a configuration change.
    var confirm by remember { mutableStateOf(false) }
    OnboardingPage {
        BackButton(onBack)
        VTitle(tr("review_and_pay"))
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(Color.White).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(tr("order_summary"), color = VBrand.g500, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            // The plan line is always shown. The number line appears only when a number was
            // chosen, and the promo line only when a promo is applied.
            SumRow(vm.itemName(), "$" + fmt(vm.planPrice()))
            s.selectedNumber?.let { SumRow("${it.display} ${tr("one_time_paren")}", "$" + fmt(vm.numberPrice())) }
            s.promoApplied?.let { SumRow(tr("promo_paren").replace("{code}", it), "-$" + fmt(s.promoDiscount)) }
            // Tax and fees are shown as a fixed zero and are not added to the total below.
            SumRow(tr("tax_and_fees"), "$" + fmt(0.0))
            // The total is plan plus number minus discount, floored at zero. E.g. a plan at 4.99,
            // no number and a discount of 10 gives 0.00 rather than -5.01.
            SumRow(tr("total_due_today"), "$" + fmt((vm.planPrice() + vm.numberPrice() - s.promoDiscount).coerceAtLeast(0.0)), bold = true)
        }
        VSub(tr("checkout_preview_note"))
        Text(tr("promo_code"), color = VBrand.g500, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        Row(verticalAlignment = Alignment.CenterVertically) {
            OutlinedTextField(
                s.promoInput, vm::setPromoInput, Modifier.weight(1f),
                placeholder = { Text(tr("enter_promo_code")) }, singleLine = true, shape = RoundedCornerShape(12.dp),
            )
            Spacer(Modifier.width(8.dp))
            // Apply passes no text, so applyPromo works from what the field already stored through
            // setPromoInput.
            VButton(tr("apply"), vm::applyPromo, Modifier.width(96.dp), style = VButtonStyle.Ghost)
        }
        VSub(tr("promo_try"))
        LegalAgreementText("agree_pay_terms", onTerms, onPrivacy)
        // This button only opens the confirmation; activation starts from the dialog. While the
        // state says processing, the label and the loading look change.
        VButton(if (s.processing) tr("assigning") else tr("activate_now_preview"), { confirm = true }, style = VButtonStyle.Green, loading = s.processing)
    }
    // The dialog is emitted after OnboardingPage, so it is outside the scrolled column. Confirming
    // closes it first, then calls activate with the success and failure callbacks.
    if (confirm) {
        PaxDialog(
            title = tr("assign_number_q"),
            onDismiss = { confirm = false },
            confirmText = tr("assign"),
            onConfirm = { confirm = false; vm.activate(onSuccess, onFailure) },
            dismissText = tr("cancel"),
            message = tr("assign_number_msg"),
        ) {}
    }
    // consumeToast is handed over with the current toast, so the host can tell the model once a
    // toast has been shown.
    ToastHost(s.toast, vm::consumeToast)
}

/**
 * One label and amount line of the summary. bold applies to both texts and is used for the total.
 */
@Composable
private fun SumRow(label: String, amount: String, bold: Boolean = false) {
    val w = if (bold) FontWeight.Bold else FontWeight.Normal
    Row(Modifier.fillMaxWidth()) {
        Text(label, Modifier.weight(1f), color = VBrand.g700, fontSize = 14.sp, fontWeight = w)
        Text(amount, color = VBrand.g900, fontSize = 14.sp, fontWeight = w)
    }
}

/** The number is assigned: next steps, a receipt by email, and on to home. */
@Composable
fun SuccessScreen(
    vm: PurchaseViewModel,
    onGoHome: () -> Unit,
    onDone: () -> Unit,
) {
    val s by vm.state.collectAsStateWithLifecycle()
    // rememberSaveable keeps the typed email across configuration changes. It is local to this
    // screen and reaches the model only when a receipt is sent.
    var email by rememberSaveable { mutableStateOf("") }
    OnboardingPage {
        VTitle(tr("number_assigned"))
        VSub(tr("success_sub"))
        // orEmpty shows blank text instead of "null" while the model has no success number or
        // plan.
        Text(s.successNumber.orEmpty(), color = VBrand.g900, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        Text(s.successPlan.orEmpty(), color = VBrand.g500, fontSize = 14.sp)
        Text(tr("next_steps"), color = VBrand.g500, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        // Only the share block is tappable, and it calls onDone. The other next steps are plain
        // text.
        Column(Modifier.clickable(onClick = onDone)) {
            Text(tr("share_your_number"), color = VBrand.blue, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
            VSub(tr("share_your_number_sub"))
        }
        VSub(tr("next_step_2"))
        VSub(tr("next_step_3"))
        VField(tr("email_receipt"), email, { email = it }, tr("receipt_email_ph"), keyboardType = KeyboardType.Email)
        // sendReceipt gets an empty completion callback, so this screen stays in place after
        // sending. Feedback can only come through the toast shown below.
        VButton(tr("send_receipt"), { vm.sendReceipt(email) {} }, style = VButtonStyle.Ghost)
        VButton(tr("go_to_home"), onGoHome)
    }
    ToastHost(s.toast, vm::consumeToast)
}

/** The number could not be assigned: the reason, what can be done, and a reference. */
@Composable
fun PayFailScreen(
    vm: PurchaseViewModel,
    onTryAgain: () -> Unit,
    onCancel: () -> Unit,
    onHelp: () -> Unit,
) {
    val s by vm.state.collectAsStateWithLifecycle()
    OnboardingPage {
        VTitle(tr("something_went_wrong"))
        // A reason from the model takes priority; without one the generic not-assigned text is
        // shown.
        VSub(s.failReason ?: tr("number_not_assigned"))
        Text(tr("what_happened"), color = VBrand.g700, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        VSub(tr("number_not_assigned_detail"))
        Text(tr("what_you_can_do"), color = VBrand.g700, fontSize = 13.sp, fontWeight = FontWeight.Bold)
        // Each option pairs a title key, a subtitle key and an action. The bank option calls
        // checkCard on the model rather than a navigation callback.
        listOf(
            Triple("try_again", "try_again_sub", onTryAgain),
            Triple("contact_support", "contact_support_sub", onHelp),
            Triple("check_with_bank", "check_with_bank_sub", vm::checkCard),
        ).forEach { (title, sub, action) ->
            Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Color.White).clickable(onClick = action).padding(12.dp)) {
                Text(tr(title), color = VBrand.g900, fontSize = 14.sp, fontWeight = FontWeight.SemiBold)
                VSub(tr(sub))
            }
        }
        // This button calls the same onTryAgain as the first option row above.
        VButton(tr("try_again_cta"), onTryAgain)
        VButton(tr("cancel"), onCancel, style = VButtonStyle.Ghost)
        // The reference line appears only when failRef is set, with {ref} replaced by it.
        s.failRef?.let { VSub(tr("reference_id").replace("{ref}", it)) }
    }
    ToastHost(s.toast, vm::consumeToast)
}
