/*
 * Renders a contact-support form whose fields all read from the view model's state and write back
 * through its setters, so the screen holds no form data of its own except whether the type menu is
 * open. Toasts come from state and are passed to ToastHost with consumeToast, and the send button
 * calls submit. The success effect is keyed on done, so if done turns false again within the 1200
 * ms wait, the wait is cancelled and onBack is not called.
 */
package com.torrerio.app.feature.support

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowDropDown
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.material3.LocalTextStyle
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
import com.torrerio.app.feature.auth.ToastHost
import com.torrerio.app.feature.onboarding.ui.BackButton
import com.torrerio.app.feature.onboarding.ui.VBrand
import com.torrerio.app.feature.onboarding.ui.VButton
import com.torrerio.app.feature.onboarding.ui.VField
import com.torrerio.app.feature.onboarding.ui.VSub
import com.torrerio.app.feature.onboarding.ui.VTitle
import com.torrerio.app.ui.tr
import org.koin.compose.viewmodel.koinViewModel
import kotlin.collections.first
import kotlinx.coroutines.delay

@Composable
fun ContactSupportScreen(
    onBack: () -> Unit,
    model: ContactSupportViewModel = koinViewModel(),
) {
    // Collecting with the lifecycle pauses updates while the screen is below the started state,
    // and each new state recomposes the whole form.
    val s by model.state.collectAsStateWithLifecycle()
    ToastHost(s.toast, model::consumeToast)

    // 成功后短暂展示再返回
    LaunchedEffect(s.done) { if (s.done) { delay(1200); onBack() } }

    // Pairs each key kept in state with its label, fetched through tr again on each recomposition.
    val types = listOf(
        "support" to tr("contact_inquiry_support"),
        "crash"   to tr("contact_inquiry_crash"),
        "feature" to tr("contact_inquiry_feature"),
        "other"   to tr("contact_inquiry_other"),
    )

    // Status-bar padding comes before verticalScroll, so the inset stays fixed while the padding
    // after it scrolls with the content; the white background is drawn first, so it also fills the
    // status-bar area.
    Column(
        Modifier
            .fillMaxSize()
            .background(Color.White)
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(start = 18.dp, end = 18.dp, top = 14.dp, bottom = 30.dp),
    ) {
        BackButton(onBack)
        Spacer(Modifier.height(12.dp))
        VTitle(tr("contact_title"))
        Spacer(Modifier.height(6.dp))
        VSub(tr("contact_subtitle"))
        Spacer(Modifier.height(16.dp))

        // Inquiry Type 下拉
        Text(tr("contact_inquiry_type"), color = VBrand.G700, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        // Menu state lives only in this composition through remember, not in the view model, so it
        // starts closed again whenever the screen re-enters composition or the activity is
        // recreated.
        var expanded by remember { mutableStateOf(false) }
        // first throws NoSuchElementException unless inquiryType in state equals one of the four
        // keys; for example, "crash" yields the contact_inquiry_crash label.
        val selectedLabel = types.first { it.first == s.inquiryType }.second
        // The Box makes the Row the anchor for the DropdownMenu, so the menu opens at the field's
        // position.
        Box {
            // clip comes before background so the fill takes the 10 dp rounded shape, and the
            // border uses the same shape; clickable comes before padding, so the whole padded area
            // opens the menu.
            Row(
                Modifier
                    .fillMaxWidth()
                    .clip(RoundedCornerShape(10.dp))
                    .background(VBrand.G50)
                    .border(1.5.dp, VBrand.G200, RoundedCornerShape(10.dp))
                    .clickable { expanded = true }
                    .padding(horizontal = 14.dp, vertical = 13.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                // Weight 1 gives the label the width left after the arrow, which keeps the icon at
                // the right edge.
                Text(selectedLabel, color = VBrand.G900, fontSize = 13.sp, modifier = Modifier.weight(1f))
                Icon(Icons.Filled.ArrowDropDown, null, tint = VBrand.G500)
            }
            // Tapping outside only closes the menu and leaves the inquiry type unchanged.
            DropdownMenu(expanded = expanded, onDismissRequest = { expanded = false }) {
                // Choosing an item stores its key, not its label, then closes the menu.
                types.forEach { (value, label) ->
                    DropdownMenuItem(
                        text = { Text(label, fontSize = 13.sp) },
                        onClick = { model.setInquiryType(value); expanded = false },
                    )
                }
            }
        }

        Spacer(Modifier.height(14.dp))
        VField(tr("contact_name_label"), s.name, model::setName, placeholder = tr("contact_name_ph"))
        Spacer(Modifier.height(14.dp))
        VField(tr("contact_email_label"), s.email, model::setEmail, placeholder = "your@email.com", keyboardType = KeyboardType.Email)
        Spacer(Modifier.height(14.dp))

        Text(tr("contact_details_prompt"), color = VBrand.G700, fontSize = 12.sp, fontWeight = FontWeight.Bold, lineHeight = 17.sp)
        Spacer(Modifier.height(4.dp))
        // heightIn sets only a minimum of 120 dp, so the box grows with longer messages and the
        // column's scroll brings the rest into view.
        OutlinedTextField(
            value = s.message,
            onValueChange = model::setMessage,
            modifier = Modifier.fillMaxWidth().heightIn(min = 120.dp),
            placeholder = { Text(tr("contact_details_ph"), color = VBrand.G400, fontSize = 13.sp) },
            shape = RoundedCornerShape(10.dp),
            keyboardOptions = KeyboardOptions(keyboardType = KeyboardType.Text),
            colors = OutlinedTextFieldDefaults.colors(
                focusedContainerColor = Color.White,
                unfocusedContainerColor = VBrand.G50,
                focusedBorderColor = VBrand.BlueLt,
                unfocusedBorderColor = VBrand.G200,
            ),
            textStyle = LocalTextStyle.current.copy(color = VBrand.G900, fontSize = 13.sp),
        )

        Spacer(Modifier.height(14.dp))
        Text(tr("contact_all_required"), color = VBrand.G400, fontSize = 11.sp)
        Spacer(Modifier.height(14.dp))
        // The Box centres the button, whose width is capped at 220 dp.
        Box(Modifier.fillMaxWidth(), contentAlignment = Alignment.Center) {
            // The sending flag from state drives the button's loading look, and each tap calls
            // submit directly.
            VButton(
                text = tr("contact_send_request"),
                onClick = model::submit,
                loading = s.sending,
                modifier = Modifier.widthIn(max = 220.dp),
            )
        }
    }
}
