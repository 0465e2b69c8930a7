/*
 * Shared Compose building blocks for the onboarding screens: headings, a back link, a segmented
 * progress bar, a labelled text field, a full-width action button, badges, a pill label and a
 * selectable card border. Every function is stateless. Callers pass in values and callbacks, so a
 * screen must keep its own state and feed it back, for example the text of VField through
 * onValueChange. Colours come from the VBrand and Lite palettes, and VTitle and VSub default to
 * VBrand greys.
 */
package com.torrerio.app.feature.onboarding.ui

import androidx.compose.foundation.BorderStroke
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.input.KeyboardType
import androidx.compose.ui.text.input.PasswordVisualTransformation
import androidx.compose.ui.text.input.VisualTransformation
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp

import com.torrerio.app.ui.components.Lite
import com.torrerio.app.ui.tr

/**
 * 共享 UI 原语：标题 / 副标题 / 输入框 / 返回 / 进度点 / 按钮。
 */

// --- 标题 / 副标题 / 返回 ---------------------------------------------------

@Composable
fun VTitle(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = VBrand.g900,
) {
    Text(
        text = text,
        modifier = modifier,
        color = color,
        fontSize = 30.sp,
        fontWeight = FontWeight.Bold,
        lineHeight = 36.sp,
    )
}

/**
 * Secondary caption text, smaller and lighter than VTitle. Its line height is set explicitly so
 * wrapped lines keep even spacing.
 */
@Composable
fun VSub(
    text: String,
    modifier: Modifier = Modifier,
    color: Color = VBrand.g500,
) {
    Text(
        text = text,
        modifier = modifier,
        color = color,
        fontSize = 13.sp,
        lineHeight = 19.sp,
    )
}

@Composable
fun BackButton(onClick: () -> Unit, color: Color = VBrand.g500, modifier: Modifier = Modifier) {
    // The clickable modifier goes on the whole Row, so both the arrow and the label act as one tap
    // target.
    Row(
        modifier = modifier.clickable(onClick = onClick),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The icon's accessibility description is a fixed string, while the visible label below is
        // resolved through tr.
        Icon(
            Icons.AutoMirrored.Filled.ArrowBack,
            contentDescription = "Back",
            modifier = Modifier.size(16.dp),
            tint = color,
        )
        Spacer(Modifier.width(6.dp))
        Text(tr("back"), color = color, fontSize = 13.sp, fontWeight = FontWeight.Bold)
    }
}

// --- 进度点 -----------------------------------------------------------------

@Composable
fun ProgressDots(filled: Int, current: Int, count: Int = 4, modifier: Modifier = Modifier) {
    Row(
        modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(5.dp),
        verticalAlignment = Alignment.Top,
    ) {
        // Each of the count segments takes an equal share of the width through weight(1f), so a
        // smaller count gives wider segments.
        for (i in 0 until count) {
            // The filled check comes first, so filled wins over current. With filled=2, current=2
            // and count=4, segments 0 and 1 are blue, 2 is light blue and 3 is grey. A current
            // index below filled shows as filled.
            val c = when {
                i < filled -> VBrand.blue
                i == current -> VBrand.blueLt
                else -> VBrand.g100
            }
            Box(
                Modifier
                    .weight(1f)
                    .height(4.dp)
                    .clip(RoundedCornerShape(4.dp))
                    .background(c),
            )
        }
    }
}

// --- 输入框（Lite 字段样式） ------------------------------------------------

@Composable
fun VField(
    label: String,
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String = "",
    modifier: Modifier = Modifier,
    enabled: Boolean = true,
    keyboardType: KeyboardType = KeyboardType.Text,
    isPassword: Boolean = false,
    trailingIcon: (@Composable () -> Unit)? = null,
    visualTransformation: VisualTransformation =
        if (isPassword) PasswordVisualTransformation() else VisualTransformation.None,
) {
    // The label sits above the field rather than inside it as a floating label, with an 8dp gap.
    Column(modifier) {
        Text(label, color = Lite.label, fontSize = 13.sp, fontWeight = FontWeight.Medium)
        Spacer(Modifier.height(8.dp))
        // singleLine keeps the field on one line. The container stays white when focused,
        // unfocused or disabled, so disabling changes the text and border styling but not the
        // fill.
        OutlinedTextField(
            value = value,
            onValueChange = onValueChange,
            modifier = Modifier.fillMaxWidth(),
            enabled = enabled,
            textStyle = LocalTextStyle.current.copy(color = Lite.ink, fontSize = 16.sp),
            placeholder = { Text(placeholder) },
            trailingIcon = trailingIcon,
            visualTransformation = visualTransformation,
            keyboardOptions = KeyboardOptions(keyboardType = keyboardType),
            singleLine = true,
            shape = RoundedCornerShape(12.dp),
            colors = OutlinedTextFieldDefaults.colors(
                focusedContainerColor = Color.White,
                unfocusedContainerColor = Color.White,
                disabledContainerColor = Color.White,
                cursorColor = Lite.blue,
                focusedBorderColor = Lite.blue,
                unfocusedBorderColor = Color(0xFFE3E6EB),
            ),
        )
    }
}

// --- 按钮（主 + ghost） ------------------------------------------------------

@Composable
fun VButton(
    text: String,
    onClick: () -> Unit,
    modifier: Modifier = Modifier,
    style: VButtonStyle = VButtonStyle.Blue,
    enabled: Boolean = true,
    loading: Boolean = false,
) {
    // The three locals are declared without initialisers and assigned exactly once in each branch
    // of the when below. This is what lets them stay val.
    val brush: Brush?
    val bgColor: Color
    val textColor: Color
    // Each style maps to a background and content colour. Blue and Green use white text on a solid
    // fill, and Ghost uses blue text on a soft blue fill.
    when (style) {
        VButtonStyle.Blue -> {
            brush = null; bgColor = Lite.blue; textColor = Color.White
        }
        VButtonStyle.Green -> {
            brush = null; bgColor = Lite.green; textColor = Color.White
        }
        VButtonStyle.Ghost -> {
            brush = null; bgColor = Lite.blueSoft; textColor = Lite.blue
        }
    }
    val shape = RoundedCornerShape(12.dp)
    // Clip comes before background and clickable, so both the fill and the ripple follow the 12dp
    // corners. Clickable comes before padding, so the padded area is part of the tap target. The
    // button only takes clicks when it is enabled and not loading.
    Box(
        modifier
            .fillMaxWidth()
            .heightIn(min = 52.dp)
            .clip(shape)
            .then(if (brush != null) Modifier.background(brush = brush) else Modifier.background(bgColor))
            .clickable(enabled = enabled && !loading, onClick = onClick)
            .padding(vertical = 15.dp),
        contentAlignment = androidx.compose.ui.Alignment.Center,
    ) {
        // While loading, a 20dp spinner replaces the label. It uses the style's text colour so it
        // stays visible on the fill. The 52dp minimum height keeps the button from shrinking when
        // the text is swapped out.
        if (loading) {
            CircularProgressIndicator(
                modifier = Modifier.size(20.dp),
                color = textColor,
                strokeWidth = 2.dp,
            )
        } else {
            Text(text, color = textColor, fontSize = 16.sp, fontWeight = FontWeight.SemiBold)
        }
    }
}

// --- 圆角徽章 ---------------------------------------------------------------

@Composable
fun CircleBadge(bg: Brush, size: Int = 80, cornerRadius: Int = 24, content: @Composable () -> Unit) {
    // size and cornerRadius are plain Ints turned into dp. With the defaults of 80 and 24 this
    // gives a rounded square rather than a circle.
    Box(
        Modifier
            .size(size.dp)
            .clip(RoundedCornerShape(cornerRadius.dp))
            .background(bg),
        contentAlignment = androidx.compose.ui.Alignment.Center,
    ) { content() }
}

/**
 * Variant of CircleBadge that clips to a full circle, with a default size of 88dp.
 */
@Composable
fun RoundCircleBadge(bg: Brush, size: Int = 88, content: @Composable () -> Unit) {
    Box(
        Modifier
            .size(size.dp)
            .clip(CircleShape)
            .background(bg),
        contentAlignment = androidx.compose.ui.Alignment.Center,
    ) { content() }
}

// --- 胶囊标签 ---------------------------------------------------------------

@Composable
fun VPill(text: String, bg: Color, textColor: Color, modifier: Modifier = Modifier) {
    // Padding is applied after background, so the fill covers the padding. The 20dp radius is
    // larger than half the pill's height, which rounds the ends into a capsule.
    Box(
        modifier
            .clip(RoundedCornerShape(20.dp))
            .background(bg)
            .padding(horizontal = 9.dp, vertical = 3.dp),
        contentAlignment = androidx.compose.ui.Alignment.TopStart,
    ) {
        Text(text, color = textColor, fontSize = 11.sp, fontWeight = FontWeight.Bold)
    }
}

// --- 2dp 边框卡片 -----------------------------------------------------------

fun Modifier.vCardBorder(selected: Boolean, selColor: Color = VBrand.blue, baseColor: Color = VBrand.g100, width: Int = 2): Modifier =
    this.border(BorderStroke(width.dp, if (selected) selColor else baseColor), RoundedCornerShape(24.dp))
