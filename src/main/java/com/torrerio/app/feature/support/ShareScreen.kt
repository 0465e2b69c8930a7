package com.torrerio.app.feature.support

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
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
import com.torrerio.app.feature.auth.ToastHost
import com.torrerio.app.feature.onboarding.ui.BackButton
import com.torrerio.app.feature.onboarding.ui.VBrand
import com.torrerio.app.ui.tr
import com.torrerio.shared.i18n.Strings
import org.koin.androidx.compose.koinViewModel

// (title key, subtitle key, "copied" toast key) per channel
private val CHANNELS = listOf(
    listOf("share_ch_sms", "share_ch_sms_sub", "share_copied_sms"),
    listOf("share_ch_whatsapp", "share_ch_whatsapp_sub", "share_copied_whatsapp"),
    listOf("share_ch_wechat", "share_ch_wechat_sub", "share_copied_wechat"),
    listOf("share_ch_copy", "share_ch_copy_sub", "share_copied_generic"),
)

/** Share your number: the referral code card, the number, the editable message and the channels. */
@Composable
fun ShareScreen(onBack: () -> Unit, model: ShareViewModel = koinViewModel()) {
    val state by model.state.collectAsStateWithLifecycle()
    val ctx = LocalContext.current
    ToastHost(state.toast, model::consumeToast)

    Column(
        Modifier
            .fillMaxSize()
            .background(Color.White)
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(start = 18.dp, top = 14.dp, end = 18.dp, bottom = 30.dp),
    ) {
        BackButton(onBack)
        Spacer(Modifier.height(8.dp))
        Text(tr("share_title"), color = VBrand.g900, fontSize = 22.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(16.dp))

        // Referral card: offer, code (or "still loading") with a copy button, friends joined.
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(16.dp)).background(VBrand.heroBrush).padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(tr("share_give_get"), color = Color.White, fontSize = 18.sp, fontWeight = FontWeight.Bold)
            Text(tr("share_give_get_sub"), color = Color.White.copy(alpha = 0.85f), fontSize = 13.sp)
            val code = state.referral?.code?.takeIf { it.isNotBlank() }
            Row(verticalAlignment = Alignment.CenterVertically) {
                Text(
                    if (code != null) tr("share_code_tpl").replace("{code}", code) else tr("share_code_loading"),
                    Modifier.weight(1f),
                    color = Color.White,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.SemiBold,
                )
                if (code != null) {
                    Text(
                        tr("share_copy"),
                        Modifier.clip(RoundedCornerShape(8.dp)).background(Color.White)
                            .clickable { copyText(ctx, code); model.toast(Strings.t("share_copied_code")) }
                            .padding(horizontal = 12.dp, vertical = 6.dp),
                        color = VBrand.blue,
                        fontSize = 13.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }
            }
            val joined = state.referral?.count ?: 0
            if (joined > 0) {
                Text(
                    tr(if (joined == 1) "share_friends_joined_one" else "share_friends_joined_other").replace("{n}", "$joined"),
                    color = Color.White.copy(alpha = 0.85f),
                    fontSize = 12.sp,
                )
            }
        }

        Spacer(Modifier.height(18.dp))
        Text(tr("share_your_new_number"), color = VBrand.g500, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        Text(state.numberDisplay, color = VBrand.g900, fontSize = 20.sp, fontWeight = FontWeight.Bold)

        Spacer(Modifier.height(18.dp))
        Text(tr("share_customize"), color = VBrand.g700, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        OutlinedTextField(
            value = state.message,
            onValueChange = model::setMessage,
            modifier = Modifier.fillMaxWidth().heightIn(min = 120.dp),
            shape = RoundedCornerShape(12.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedContainerColor = VBrand.g50,
                unfocusedContainerColor = VBrand.g50,
                focusedBorderColor = VBrand.blueLt,
                unfocusedBorderColor = VBrand.g200,
            ),
        )

        Spacer(Modifier.height(18.dp))
        Text(tr("share_via"), color = VBrand.g500, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        Spacer(Modifier.height(6.dp))
        // Every channel copies the message; its toast says where to paste it.
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).border(1.dp, VBrand.g200, RoundedCornerShape(14.dp)),
        ) {
            CHANNELS.forEach { (title, sub, copied) ->
                Column(
                    Modifier.fillMaxWidth()
                        .clickable { copyText(ctx, model.shareMessage()); model.toast(Strings.t(copied)) }
                        .padding(horizontal = 14.dp, vertical = 12.dp),
                ) {
                    Text(tr(title), color = VBrand.g900, fontSize = 15.sp, fontWeight = FontWeight.SemiBold)
                    Text(tr(sub), color = VBrand.g500, fontSize = 12.sp)
                }
            }
        }
    }
}

private fun copyText(ctx: Context, text: String) {
    (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
        .setPrimaryClip(ClipData.newPlainText("share", text))
}
