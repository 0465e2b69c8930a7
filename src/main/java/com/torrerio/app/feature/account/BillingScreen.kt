/*
 * Renders the billing page of account settings as one vertically scrolling column: a header, a
 * banner, then four titled cards built through BillingCard. Only the invoice history card follows
 * the view model's invoice state, which is collected as lifecycle-aware state. The subscription
 * card uses the plan name, which is read directly on each composition. The add-card button does
 * not change any data and only shows a "coming soon" toast through comingSoon.
 */
package com.torrerio.app.feature.account

import android.widget.Toast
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
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.torrerio.app.feature.onboarding.ui.BackButton
import com.torrerio.app.feature.onboarding.ui.VBrand
import com.torrerio.app.ui.tr
import com.torrerio.shared.i18n.Strings
import com.torrerio.shared.model.Payment
import org.koin.androidx.compose.koinViewModel

/**
 * Account settings → Billing.
 *
 * Sections: billing banner, active subscriptions, account balance,
 * payment methods and invoice history from [BillingViewModel].
 */
@Composable
fun BillingScreen(
    onBack: () -> Unit,
    model: BillingViewModel = koinViewModel(),
) {
    // Collection runs only while the lifecycle is at least STARTED, and each new emitted state
    // recomposes the screen and re-renders the invoice card.
    val invoices by model.invoices.collectAsStateWithLifecycle()
    val context = LocalContext.current
    // Unlike invoices, this is a plain call rather than collected state, so its value is taken at
    // the moment of each composition.
    val plan = model.planName()

    // The order of the modifiers matters here: the background is drawn behind the status bar area,
    // the inset padding is applied next, and the scrolling comes last so that all cards scroll
    // beneath that inset.
    Column(
        Modifier
            .fillMaxSize()
            .background(VBrand.g50)
            .statusBarsPadding()
            .verticalScroll(rememberScrollState()),
    ) {
        Row(
            Modifier
                .fillMaxWidth()
                .padding(start = 18.dp, top = 14.dp, end = 18.dp, bottom = 4.dp),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.SpaceBetween,
        ) {
            BackButton(onBack)
            Text(tr("billing"), color = VBrand.g900, fontSize = 17.sp, fontWeight = FontWeight.Bold)
            // This empty 32dp box gives the row a third child, so SpaceBetween places the title
            // between the back button and this spacer.
            Spacer(Modifier.size(32.dp))
        }

        // Billing banner.
        Box(
            Modifier
                .padding(horizontal = 16.dp, vertical = 8.dp)
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(Color(0xFFFFFBEB))
                .border(1.dp, Color(0xFFFDE68A), RoundedCornerShape(12.dp))
                .padding(horizontal = 14.dp, vertical = 12.dp),
        ) {
            Text(tr("account_billing_banner"), color = Color(0xFF92400E), fontSize = 12.sp, lineHeight = 18.sp)
        }

        BillingCard(title = tr("account_active_subscriptions")) {
            // The plan's first character is uppercased and put in place of {plan}, so "pro"
            // becomes "Pro". A null or blank plan picks the no-plan texts on this line and the
            // next two.
            val subtitle = if (!plan.isNullOrBlank()) {
                tr("account_plan_name").replace("{plan}", plan.replaceFirstChar { it.uppercase() })
            } else tr("account_no_active_plan")
            val trailing = if (!plan.isNullOrBlank()) tr("account_free_during_preview") else tr("account_choose_plan")
            val tone = if (!plan.isNullOrBlank()) tr("active") else tr("account_no_active_subscription")
            PfRowA(title = subtitle, icon = {}, iconBg = VBrand.soft, sub = trailing, value = tone)
        }
        Spacer(Modifier.height(12.dp))
        BillingCard(title = tr("account_account_balance")) {
            Text(
                tr("account_prepaid_credit"),
                color = VBrand.g400, fontSize = 12.sp,
                textAlign = androidx.compose.ui.text.style.TextAlign.Center,
            )
        }
        Spacer(Modifier.height(12.dp))
        BillingCard(title = tr("account_payment_methods")) {
            Column(Modifier.fillMaxWidth().padding(16.dp), horizontalAlignment = Alignment.CenterHorizontally) {
                Text(
                    tr("account_no_cards"),
                    color = VBrand.g400, fontSize = 12.sp,
                    textAlign = androidx.compose.ui.text.style.TextAlign.Center,
                    lineHeight = 18.sp,
                )
                Spacer(Modifier.height(10.dp))
                Box(
                    Modifier
                        .clip(RoundedCornerShape(12.dp))
                        .border(1.5.dp, VBrand.g200, RoundedCornerShape(12.dp))
                        .clickable { comingSoon(context, Strings.t("account_adding_card")) }
                        .padding(horizontal = 18.dp, vertical = 8.dp),
                ) { Text(tr("account_add_card"), color = VBrand.blue, fontSize = 12.sp, fontWeight = FontWeight.Bold) }
            }
        }
        Spacer(Modifier.height(12.dp))
        BillingCard(title = tr("account_invoice_history")) {
            // Copying the state into a local val allows the smart cast to Loaded on the next line.
            // Any other state, and a Loaded list that is empty, both fall through to the
            // no-invoices message.
            val s = invoices
            if (s is BillingViewModel.Invoices.Loaded && s.payments.isNotEmpty()) {
                // The divider is drawn only before rows after the first, so dividers appear only
                // between rows. There is none at the top or the bottom.
                s.payments.forEachIndexed { i, p: Payment ->
                    if (i > 0) PfDivider()
                    // Subtitle example: at "A" with status "paid" gives "A · paid". If status is
                    // blank, only "A" is shown, and if both are blank the result is an empty
                    // string. An amount of 9.5 is shown as "$9.50".
                    PfRowA(
                        title = p.description.ifBlank { tr("account_payment") },
                        icon = {},
                        iconBg = VBrand.soft,
                        sub = listOf(p.at, p.status).filter { it.isNotBlank() }.joinToString(" · "),
                        value = "$" + "%.2f".format(p.amount),
                        valueColor = VBrand.navy,
                    )
                }
            } else {
                Box(
                    Modifier.fillMaxWidth().padding(horizontal = 16.dp, vertical = 20.dp),
                    contentAlignment = Alignment.Center,
                ) { Text(tr("account_no_invoices"), color = VBrand.g400, fontSize = 12.sp) }
            }
        }
        Spacer(Modifier.height(24.dp))
    }
}

/** Shows a "coming soon" toast naming [what]. */
private fun comingSoon(context: android.content.Context, what: String) {
    // The {what} placeholder in the translated message is replaced with the caller's label, and
    // the toast is shown for the short duration.
    Toast.makeText(
        context,
        Strings.t("account_billing_coming_soon").replace("{what}", what),
        Toast.LENGTH_SHORT,
    ).show()
}

/**
 * Every card shares the same 16dp horizontal inset, and the body is passed on unchanged as the
 * card content.
 */
@Composable
private fun BillingCard(title: String, body: @Composable () -> Unit) {
    PfCardA(title = title, modifier = Modifier.padding(horizontal = 16.dp), content = body)
}

/**
 * Draws a switch: the track is green when on and grey when off, and it drops to half alpha when
 * disabled. Its alignment pushes the thumb to the end when on and to the start when off.
 */
@Composable
private fun PfToggleA(on: Boolean, enabled: Boolean) {
    // A 22dp-high track with an 11dp corner radius is fully rounded at both ends.
    Box(
        Modifier
            .size(38.dp, 22.dp)
            .clip(RoundedCornerShape(11.dp))
            .background((if (on) VBrand.green else VBrand.g200).copy(alpha = if (enabled) 1f else 0.5f)),
        contentAlignment = if (on) Alignment.CenterEnd else Alignment.CenterStart,
    ) {
        // The 18dp thumb with a 9dp radius is a circle. With the 2dp horizontal padding, it leaves
        // a 2dp gap at whichever end it sits.
        Box(
            Modifier
                .padding(horizontal = 2.dp)
                .size(18.dp)
                .clip(RoundedCornerShape(9.dp))
                .background(Color.White),
        )
    }
}
