/*
 * Shows the international-calling page: a credit card, an add-credit row and a rates section made
 * of fixed text. The only data read is the view model's credit flow, filled by load() when the
 * screen enters composition. The top-up dialog is driven by the local showTopUp flag and never
 * calls the model. Confirming only closes the dialog and shows a toast with MIN_TOPUP.
 */
package com.torrerio.app.feature.intlcredit

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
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
import androidx.compose.material3.AlertDialog
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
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
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.torrerio.app.feature.onboarding.ui.BackButton
import com.torrerio.app.feature.onboarding.ui.VBrand
import com.torrerio.app.ui.components.PaxToast
import com.torrerio.app.ui.tr
import com.torrerio.shared.i18n.Strings
import org.koin.androidx.compose.koinViewModel

/** Smallest top-up in dollars (intl_min_topup). */
private const val MIN_TOPUP = 10

/**
 * International calling: the calling-credit balance, a top-up that is only reserved until
 * payments open, and the (not yet published) rates.
 */
@Composable
fun IntlCreditScreen(onBack: () -> Unit, model: IntlCreditViewModel = koinViewModel()) {
    val ctx = LocalContext.current
    val credit by model.credit.collectAsStateWithLifecycle()
    // This uses remember, not rememberSaveable, so an open dialog does not survive recreation.
    var showTopUp by remember { mutableStateOf(false) }
    // LaunchedEffect(Unit) calls load once per entry into composition, not on each recomposition.
    LaunchedEffect(Unit) { model.load() }

    // verticalScroll comes before the padding, so the padding scrolls with the content.
    Column(
        Modifier.fillMaxSize().background(VBrand.g50).statusBarsPadding()
            .verticalScroll(rememberScrollState()).padding(start = 16.dp, top = 14.dp, end = 16.dp, bottom = 24.dp),
    ) {
        BackButton(onBack)
        Spacer(Modifier.height(12.dp))
        Text(tr("intl_title"), color = VBrand.g900, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(12.dp))
        // The banner text comes from translations. Only its colours and shape are set here.
        Text(
            tr("intl_banner"),
            Modifier.fillMaxWidth().clip(RoundedCornerShape(12.dp)).background(VBrand.soft).padding(12.dp),
            color = Color(0xFF1E40AF), fontSize = 12.sp, lineHeight = 18.sp,
        )
        Spacer(Modifier.height(14.dp))
        // Calling credit card; the balance stays blank until the first load finishes.
        Column(Modifier.fillMaxWidth().clip(RoundedCornerShape(18.dp)).background(VBrand.heroBrush).padding(18.dp)) {
            Text(tr("intl_calling_credit"), color = Color.White.copy(alpha = 0.7f), fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.sp)
            Spacer(Modifier.height(6.dp))
            // balanceMinor is in hundredths: 1234 becomes 12.34 and shows as $12.34. A null credit
            // shows an empty string.
            Text(
                credit?.let { "$" + "%.2f".format(it.balanceMinor / 100.0) } ?: "",
                color = Color.White, fontSize = 30.sp, fontWeight = FontWeight.Bold,
            )
            Text(tr("intl_ppm"), color = Color.White.copy(alpha = 0.75f), fontSize = 12.sp)
        }
        Spacer(Modifier.height(14.dp))
        Row(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Color.White)
                .border(1.dp, VBrand.g100, RoundedCornerShape(14.dp)).padding(14.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column(Modifier.weight(1f)) {
                Text(tr("intl_add_credit"), color = VBrand.g900, fontSize = 14.sp, fontWeight = FontWeight.Bold)
                Text(tr("intl_min_topup"), color = VBrand.g500, fontSize = 11.5.sp)
            }
            // Tapping Top up only opens the dialog.
            Text(
                tr("intl_top_up"),
                Modifier.clip(RoundedCornerShape(10.dp)).background(VBrand.blue).clickable { showTopUp = true }
                    .padding(horizontal = 14.dp, vertical = 8.dp),
                color = Color.White, fontSize = 13.sp, fontWeight = FontWeight.Bold,
            )
        }
        Spacer(Modifier.height(18.dp))
        Text(tr("intl_rates_by_country"), color = VBrand.g900, fontSize = 14.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        // No rates are listed. Only the fixed empty text is shown.
        Text(tr("intl_rates_empty"), color = VBrand.g500, fontSize = 12.sp)
    }

    // Top-ups open together with international dialing: confirming only reserves the amount.
    if (showTopUp) {
        // Confirming closes the dialog and shows a toast with {amt} replaced by "10". Dismissing
        // outside and Cancel just close it.
        AlertDialog(
            onDismissRequest = { showTopUp = false },
            title = { Text(tr("intl_top_up")) },
            text = {
                Column {
                    Text(tr("intl_sheet_subtitle"), color = VBrand.g500, fontSize = 12.sp)
                    Spacer(Modifier.height(8.dp))
                    // "$$MIN_TOPUP" gives a literal dollar sign followed by the value, so the line
                    // ends with ": $10".
                    Text("${tr("intl_summary_amount")}: $$MIN_TOPUP", fontSize = 13.sp)
                    Text("${tr("intl_summary_method")}: ${tr("intl_summary_method_val")}", fontSize = 13.sp)
                    // The method and expiry values are fixed translated texts, not data from the
                    // model.
                    Text("${tr("intl_summary_expires")}: ${tr("intl_summary_expires_val")}", fontSize = 13.sp)
                    Spacer(Modifier.height(8.dp))
                    Text(tr("intl_sheet_note"), color = VBrand.g500, fontSize = 12.sp)
                }
            },
            confirmButton = {
                TextButton(onClick = {
                    showTopUp = false
                    PaxToast.show(ctx, Strings.t("intl_toast_saved").replace("{amt}", MIN_TOPUP.toString()))
                }) { Text(tr("intl_notify_btn")) }
            },
            dismissButton = { TextButton(onClick = { showTopUp = false }) { Text(tr("cancel")) } },
        )
    }
}
