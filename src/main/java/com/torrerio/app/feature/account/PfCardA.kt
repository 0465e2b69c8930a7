package com.torrerio.app.feature.account

import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.KeyboardArrowRight
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torrerio.app.feature.auth.ToastHost
import com.torrerio.app.feature.onboarding.ui.VBrand

/** What a [PfRowA] shows at its end after the value. */
enum class PfTail { None, Chevron }

/** Titled white card of the account screens; rows go in [content]. */
@Composable
internal fun PfCardA(title: String, modifier: Modifier = Modifier, content: @Composable () -> Unit) {
    Column(modifier.fillMaxWidth()) {
        Text(
            title, Modifier.padding(start = 4.dp, bottom = 6.dp),
            color = VBrand.g500, fontSize = 11.sp, fontWeight = FontWeight.Bold, letterSpacing = 0.6.sp,
        )
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(14.dp)).background(Color.White)
                .border(1.dp, VBrand.g100, RoundedCornerShape(14.dp)),
        ) { content() }
    }
}

/**
 * One row of a [PfCardA]: icon on a tinted square, title and optional sub line, then an optional
 * value, custom tail content and chevron. A row that is not [last] draws a divider under itself.
 */
@Composable
internal fun PfRowA(
    title: String,
    icon: @Composable () -> Unit,
    iconBg: Color = VBrand.soft,
    sub: String? = null,
    value: String? = null,
    valueColor: Color = VBrand.g500,
    tail: PfTail = PfTail.None,
    tailContent: (@Composable () -> Unit)? = null,
    last: Boolean = true,
) {
    Row(
        Modifier.fillMaxWidth().padding(horizontal = 14.dp, vertical = 12.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Box(
            Modifier.size(34.dp).clip(RoundedCornerShape(10.dp)).background(iconBg),
            contentAlignment = Alignment.Center,
        ) { icon() }
        Spacer(Modifier.width(12.dp))
        Column(Modifier.weight(1f)) {
            Text(title, color = VBrand.g900, fontSize = 13.5.sp, fontWeight = FontWeight.SemiBold)
            if (!sub.isNullOrBlank()) {
                Spacer(Modifier.height(2.dp))
                Text(sub, color = VBrand.g500, fontSize = 11.sp)
            }
        }
        if (!value.isNullOrBlank()) {
            Text(value, color = valueColor, fontSize = 12.sp, fontWeight = FontWeight.Bold)
        }
        tailContent?.invoke()
        if (tail == PfTail.Chevron) {
            Icon(Icons.AutoMirrored.Filled.KeyboardArrowRight, null, Modifier.size(20.dp), tint = VBrand.g300)
        }
    }
    if (!last) PfDivider()
}

/** Hairline between two rows of a [PfCardA], inset past the row icon. */
@Composable
internal fun PfDivider() {
    Box(Modifier.fillMaxWidth().padding(start = 60.dp).height(1.dp).background(VBrand.g100))
}

/** Round two-factor row icon: a [fg] dot on a [bg] disc. */
@Composable
internal fun TwoFaIcon(fg: Color, bg: Color) {
    Box(Modifier.size(24.dp).clip(CircleShape).background(bg), contentAlignment = Alignment.Center) {
        Box(Modifier.size(10.dp).clip(CircleShape).background(fg))
    }
}

/** Shows [text] once as a toast of the account screens, then calls [onDismiss]. */
@Composable
internal fun AccountToast(text: String?, onDismiss: () -> Unit) = ToastHost(text, onDismiss)
