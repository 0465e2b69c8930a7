/*
 * Shows a port-in form that collects a phone number, carrier, account and PIN, checks the first
 * three on the client and passes trimmed values to PortInViewModel.submit. The screen renders from
 * the view model's state flow. While the state is Submitting, the button is dimmed and cannot be
 * clicked. Once it is Submitted, the button turns green and the screen calls onBack after a pause.
 * Field text lives in local remembered state rather than the view model, so it is lost once the
 * screen leaves composition.
 */
package com.torrerio.app.feature.portin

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
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material.icons.filled.Warning
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.material3.TextField
import androidx.compose.material3.TextFieldDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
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
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.torrerio.app.ui.theme.Brand
import com.torrerio.app.ui.theme.torreRioSerif
import com.torrerio.app.ui.tr
import kotlinx.coroutines.delay
import org.koin.androidx.compose.koinViewModel

/**
 * Shared by the header background and by BlueButton whenever no solid color is passed.
 */
val BtnBlueGradient = Brush.linearGradient(listOf(Brand.navy, Brand.blue))

@Composable
fun PortInScreen(model: PortInViewModel = koinViewModel(), onBack: () -> Unit) {
    // Collection pauses while the lifecycle is below STARTED, so state changes that arrive then
    // are picked up on return.
    val st by model.state.collectAsStateWithLifecycle()
    val ctx = androidx.compose.ui.platform.LocalContext.current
    // The lambda captures the current context and is also handed to model.submit, so the view
    // model reports its outcome through the same toast.
    val toast: (String) -> Unit = { com.torrerio.app.ui.components.PaxToast.show(ctx, it) }
    // These four strings are the only copy of the form input, and submit reads them at click time.
    var number by remember { mutableStateOf("") }
    var carrier by remember { mutableStateOf("") }
    var account by remember { mutableStateOf("") }
    var pin by remember { mutableStateOf("") }
    // Auto-navigate back shortly after a successful submit.
    LaunchedEffect(st) {
        if (st is PortInState.Submitted) {
            // Because the effect is keyed on st, a state change during this delay cancels the
            // coroutine and onBack is not called.
            delay(1500)
            onBack()
        }
    }
    // The header scrolls with the form rather than staying pinned.
    Column(Modifier.fillMaxSize().background(Color.White).verticalScroll(rememberScrollState())) {
        /* header */
        Column(
            Modifier.fillMaxWidth().background(BtnBlueGradient).statusBarsPadding()
                .padding(start = 22.dp, top = 14.dp, end = 22.dp, bottom = 20.dp),
        ) {
            // The whole row, icon and label together, is the back target.
            Row(Modifier.clickable(onClick = onBack), verticalAlignment = Alignment.CenterVertically,
                horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                Icon(Icons.AutoMirrored.Filled.ArrowBack, "Back", tint = Color.White.copy(0.75f), modifier = Modifier.size(16.dp))
                Text(tr("back"), color = Color.White.copy(0.75f), fontSize = 12.5.sp, fontWeight = FontWeight.Bold)
            }
            Spacer(Modifier.height(14.dp))
            Text(tr("portin_eyebrow"), color = Color.White.copy(0.6f), fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 1.5.sp)
            Spacer(Modifier.height(6.dp))
            Text(tr("portin_title"), color = Color.White, fontSize = 20.sp, fontFamily = torreRioSerif)
            Spacer(Modifier.height(4.dp))
            Text(tr("portin_subtitle"), color = Color.White.copy(0.75f), fontSize = 12.sp)
        }

        Column(Modifier.fillMaxWidth().padding(16.dp)) {
            // The placeholder is a fixed mask and is not translated; the Phone keyboard type only
            // chooses the keyboard and does not filter input.
            Field(tr("portin_field_number"), number, { number = it }, "+1 (___) ___-____", KeyboardType.Phone)
            Field(tr("portin_field_carrier"), carrier, { carrier = it }, tr("portin_field_carrier_ph"))
            Field(tr("portin_field_account"), account, { account = it }, tr("portin_field_account_ph"))
            // Only this field is masked, and it has no blank check below, so an empty PIN can
            // reach submit.
            Field(tr("portin_field_pin"), pin, { pin = it }, tr("portin_field_pin_ph"), isPassword = true)

            Spacer(Modifier.height(6.dp))
            Text(tr("portin_how"), color = Brand.g400, fontSize = 10.7.sp, fontWeight = FontWeight.ExtraBold, letterSpacing = 1.3.sp)
            Spacer(Modifier.height(10.dp))
            Step(1, tr("portin_step1_t"), tr("portin_step1_b"))
            Step(2, tr("portin_step2_t"), tr("portin_step2_b"))
            Step(3, tr("portin_step3_t"), tr("portin_step3_b"))

            Spacer(Modifier.height(14.dp))
            Row(
                Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Color(0xFFFFF7ED))
                    .border(1.dp, Color(0xFFFED7AA), RoundedCornerShape(14.dp)).padding(14.dp),
                horizontalArrangement = Arrangement.spacedBy(10.dp), verticalAlignment = Alignment.Top,
            ) {
                Icon(Icons.Filled.Warning, null, tint = Brand.amber, modifier = Modifier.size(18.dp))
                Column {
                    Text(tr("portin_warn_title"), color = Color(0xFFC2410C), fontSize = 12.5.sp, fontWeight = FontWeight.ExtraBold)
                    Spacer(Modifier.height(3.dp))
                    Text(tr("portin_warn_body"), color = Color(0xFF92400E), fontSize = 11.2.sp, lineHeight = 15.sp)
                }
            }

            Spacer(Modifier.height(16.dp))
            // Drives the green fill below; Submitting uses the loading flag instead.
            val success = st is PortInState.Submitted
            // Any state other than Submitting or Submitted, including the initial one, shows the
            // plain submit label.
            val btnText = when (st) {
                is PortInState.Submitting -> tr("portin_btn_processing")
                is PortInState.Submitted -> tr("portin_btn_submitted")
                else -> tr("portin_btn_submit")
            }
            // The messages are resolved here, so the click lambda only captures finished strings.
            val needN = tr("portin_err_number")
            val needC = tr("portin_err_carrier")
            val needA = tr("portin_err_account")
            // Passing null keeps the gradient. After Submitted, loading is false again, so the
            // green button stays clickable.
            BlueButton(btnText, if (success) Brand.green else null, loading = st is PortInState.Submitting) {
                // Checks run in order and only the first failure shows, so with a number of "  "
                // and an empty carrier the user sees only the number message. Whitespace-only
                // input counts as blank.
                when {
                    number.isBlank() -> toast(needN)
                    carrier.isBlank() -> toast(needC)
                    account.isBlank() -> toast(needA)
                    else -> model.submit(number.trim(), carrier.trim(), account.trim(), pin.trim(), toast)
                }
            }
            Spacer(Modifier.height(10.dp))
            Text(tr("portin_footer"), Modifier.fillMaxWidth(), color = Brand.g400, fontSize = 10.7.sp, textAlign = TextAlign.Center)
            Spacer(Modifier.height(20.dp))
        }
    }
}

@Composable
private fun Field(label: String, value: String, onValueChange: (String) -> Unit, ph: String, kbd: KeyboardType = KeyboardType.Text, isPassword: Boolean = false) {
    // Label, gap and text field, followed by 12.dp of bottom spacing that separates consecutive
    // fields.
    Column(Modifier.fillMaxWidth().padding(bottom = 12.dp)) {
        Text(label, color = Brand.g700, fontSize = 11.5.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.3.sp)
        Spacer(Modifier.height(6.dp))
        // The indicator colors are transparent, so this border is the only outline. The container
        // switches from g50 to white on focus.
        TextField(value, onValueChange, modifier = Modifier.fillMaxWidth().border(1.5.dp, Brand.g200, RoundedCornerShape(12.dp)),
            placeholder = { Text(ph, fontSize = 13.sp, color = Brand.g400) }, singleLine = true,
            visualTransformation = if (isPassword) PasswordVisualTransformation() else androidx.compose.ui.text.input.VisualTransformation.None,
            keyboardOptions = KeyboardOptions(keyboardType = kbd),
            shape = RoundedCornerShape(12.dp),
            colors = TextFieldDefaults.colors(focusedTextColor = Brand.g900, unfocusedTextColor = Brand.g900,
                focusedContainerColor = Color.White, unfocusedContainerColor = Brand.g50,
                focusedIndicatorColor = Color.Transparent, unfocusedIndicatorColor = Color.Transparent),
        )
    }
}

@Composable
private fun Step(n: Int, title: String, body: String) {
    // Draws a numbered badge beside a title and body, with the text aligned to the top of the
    // badge.
    Row(Modifier.fillMaxWidth().padding(vertical = 8.dp), horizontalArrangement = Arrangement.spacedBy(14.dp), verticalAlignment = Alignment.Top) {
        Box(Modifier.size(28.dp).clip(CircleShape).background(Brand.blue), contentAlignment = Alignment.Center) {
            // The step number is shown as given; a value with several digits still has to fit the
            // 28.dp circle.
            Text("$n", color = Color.White, fontSize = 11.5.sp, fontWeight = FontWeight.ExtraBold)
        }
        Column {
            Text(title, color = Brand.g900, fontSize = 13.sp, fontWeight = FontWeight.Bold)
            Spacer(Modifier.height(3.dp))
            Text(body, color = Brand.g500, fontSize = 11.4.sp, lineHeight = 16.sp)
        }
    }
}

@Composable
fun BlueButton(label: String, color: Color? = null, loading: Boolean = false, onClick: () -> Unit) {
    // Serves as the full-width action button, used here for submit.
    Box(
        Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp))
            .then(if (color != null) Modifier.background(color) else Modifier.background(BtnBlueGradient))
            .clickable(enabled = !loading, onClick = onClick).padding(vertical = 15.dp),
        contentAlignment = Alignment.Center,
    ) {
        // Loading only dims the label to 70% alpha; there is no spinner.
        Text(label, color = Color.White.copy(alpha = if (loading) 0.7f else 1f), fontSize = 14.5.sp, fontWeight = FontWeight.Bold)
    }
}
