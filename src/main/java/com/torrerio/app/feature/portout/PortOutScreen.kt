/*
 * Renders the port-out screen for one number: a gradient header with a back link, an intro note, a
 * fee and cooling-period card, three numbered steps and a contact-support call to action. The
 * screen calls model.load(leaseId) whenever leaseId changes and observes model.info as
 * lifecycle-aware state. Until info is non-null, PolicyCard shows a checking message. Once it
 * arrives, PolicyCard formats the fee through formatMoney and picks one of three CoolCard messages
 * from the number's origin and eligibility. Both support links pass the number, or an empty string
 * when it is null, to onContactSupport; only the main button also shows a toast.
 */
package com.torrerio.app.feature.portout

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
import androidx.compose.foundation.verticalScroll
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.filled.ArrowBack
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.remember
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.torrerio.app.ui.components.PaxToast
import com.torrerio.app.ui.theme.Brand
import com.torrerio.app.ui.theme.torreRioSerif
import com.torrerio.app.ui.tr
import com.torrerio.shared.model.NumberOrigin
import com.torrerio.shared.model.PortOutInfo
import org.koin.androidx.compose.koinViewModel
import kotlin.math.round

/**
 * Port your number to another carrier. Shows the port-out fee and the
 * eligibility state from [PortOutInfo], followed by the steps and a
 * contact-support call to action.
 */
@Composable
fun PortOutScreen(
    leaseId: String?,
    number: String?,
    model: PortOutViewModel = koinViewModel(),
    onBack: () -> Unit,
    onContactSupport: (String) -> Unit,
) {
    val ctx = LocalContext.current
    // The toast lambda is remembered with ctx as its key, so recompositions reuse it and a new one
    // is built only when the Context changes.
    val toast = remember(ctx) { { msg: String -> PaxToast.show(ctx, msg) } }
    // info is nullable and stays null until the view model publishes a value; collection pauses
    // while the lifecycle is below STARTED, so updates arrive only while the screen is visible.
    val info by model.info.collectAsStateWithLifecycle()
    // Keyed on leaseId, so the load reruns when the lease changes but not on every recomposition;
    // a null leaseId is passed through to load as is.
    LaunchedEffect(leaseId) { model.load(leaseId) }

    // This diagonal gradient paints only the header block; the rest of the screen sits on the
    // plain white background.
    val brand = Brush.linearGradient(colors = listOf(Color(0xFF7C2D12), Color(0xFFC2410C)))

    // The whole screen scrolls as one column, so the header scrolls away with the content rather
    // than staying pinned.
    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .verticalScroll(rememberScrollState()),
    ) {
        // Branded header
        Column(
            modifier = Modifier
                .fillMaxWidth()
                .background(brand)
                .statusBarsPadding()
                .padding(start = 22.dp, top = 14.dp, end = 22.dp, bottom = 20.dp),
        ) {
            // The entire icon-plus-label row is the tap target for onBack, not just the arrow.
            Row(
                modifier = Modifier.clickable(onClick = onBack),
                horizontalArrangement = Arrangement.spacedBy(6.dp),
                verticalAlignment = Alignment.CenterVertically,
            ) {
                Icon(
                    Icons.AutoMirrored.Filled.ArrowBack, "Back",
                    modifier = Modifier.size(16.dp), tint = Color.White.copy(alpha = 0.75f),
                )
                Text(
                    tr("back"),
                    color = Color.White.copy(alpha = 0.75f),
                    fontSize = 12.5.sp,
                    fontWeight = FontWeight.Bold,
                )
            }
            Spacer(Modifier.height(14.dp))
            Text(
                tr("portout_eyebrow"),
                color = Color.White.copy(alpha = 0.6f),
                fontSize = 11.sp,
                fontWeight = FontWeight.Bold,
                letterSpacing = 1.5.sp,
            )
            Spacer(Modifier.height(6.dp))
            Text(
                tr("portout_title"),
                color = Color.White,
                fontSize = 20.sp,
                fontFamily = torreRioSerif,
            )
            Spacer(Modifier.height(4.dp))
            // The "{n}" placeholder in the localized subtitle is replaced with the number; when
            // number is null it becomes empty, e.g. "Porting {n}" would render as "Porting ".
            Text(
                tr("portout_subtitle").replace("{n}", number ?: ""),
                color = Color.White.copy(alpha = 0.75f),
                fontSize = 12.sp,
            )
        }

        Column(modifier = Modifier.fillMaxWidth().padding(vertical = 14.dp)) {
            // Intro note
            Box(modifier = Modifier.padding(horizontal = 16.dp).padding(bottom = 12.dp)) {
                Box(
                    modifier = Modifier
                        .clip(RoundedCornerShape(12.dp))
                        .background(Brand.G50)
                        .padding(14.dp),
                ) {
                    Text(
                        tr("portout_intro"),
                        color = Brand.G700,
                        fontSize = 12.4.sp,
                        lineHeight = 18.sp,
                    )
                }
            }

            // Cooling-period + fee card
            Box(modifier = Modifier.padding(horizontal = 16.dp).padding(bottom = 12.dp)) {
                // info may still be null here; PolicyCard handles that case itself with a
                // placeholder.
                PolicyCard(info)
            }

            // Steps
            Column(modifier = Modifier.padding(horizontal = 16.dp)) {
                Text(
                    tr("portout_how"),
                    color = Brand.G400,
                    fontSize = 10.7.sp,
                    fontWeight = FontWeight.ExtraBold,
                    letterSpacing = 1.3.sp,
                )
                Spacer(Modifier.height(10.dp))
                // The step numbers are fixed literals and each step's title and body come from
                // paired "_t"/"_b" string keys.
                Step(1, tr("portout_step1_t"), tr("portout_step1_b"))
                Step(2, tr("portout_step2_t"), tr("portout_step2_b"))
                Step(3, tr("portout_step3_t"), tr("portout_step3_b"))
            }

            Spacer(Modifier.height(4.dp))

            // The toast text is looked up once during composition and captured by the click lambda
            // below, which only fills in the number at tap time.
            val tellSupport = tr("portout_toast_tell_support")

            // CTA
            Column(modifier = Modifier.padding(horizontal = 16.dp)) {
                Box(
                    modifier = Modifier
                        .fillMaxWidth()
                        .clip(RoundedCornerShape(12.dp))
                        .background(Color(0xFFFFF7ED))
                        .border(1.5.dp, Color(0xFFFED7AA), RoundedCornerShape(12.dp))
                        .clickable {
                            // A null number is turned into "" so onContactSupport always receives
                            // a String, and the toast is shown only when the number is not blank.
                            // For example, "  " is still handed to the callback but shows no
                            // toast.
                            val n = number ?: ""
                            onContactSupport(n)
                            // Confirm the hand-off with a toast when a number is known.
                            if (n.isNotBlank()) {
                                toast(tellSupport.replace("{n}", n))
                            }
                        }
                        .padding(vertical = 15.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    Text(
                        tr("portout_cta"),
                        color = Color(0xFFC2410C),
                        fontSize = 14.sp,
                        fontWeight = FontWeight.Bold,
                    )
                }

                Spacer(Modifier.height(10.dp))
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.Center,
                    verticalAlignment = Alignment.Top,
                ) {
                    Text(
                        tr("portout_need_help") + " ",
                        color = Brand.G400,
                        fontSize = 10.7.sp,
                    )
                    // This text link calls the same onContactSupport callback as the main button,
                    // with the same null-to-empty rule, but shows no confirmation toast.
                    Text(
                        tr("portout_contact_support"),
                        color = Brand.Blue,
                        fontSize = 10.7.sp,
                        fontWeight = FontWeight.Bold,
                        modifier = Modifier.clickable { onContactSupport(number ?: "") },
                    )
                }
            }

            Spacer(Modifier.height(30.dp))
        }
    }
}

/**
 * Draws one instruction row: a 28dp circular badge holding the step number, with a title and a
 * body column beside it, all top-aligned so long bodies wrap under the title.
 */
@Composable
private fun Step(n: Int, title: String, body: String) {
    Row(
        modifier = Modifier.fillMaxWidth().padding(vertical = 8.dp),
        horizontalArrangement = Arrangement.spacedBy(14.dp),
        verticalAlignment = Alignment.Top,
    ) {
        Box(
            modifier = Modifier
                .size(28.dp)
                .clip(CircleShape)
                .background(Color(0xFFC2410C)),
            contentAlignment = Alignment.Center,
        ) {
            Text(
                n.toString(),
                color = Color.White,
                fontSize = 11.5.sp,
                fontWeight = FontWeight.ExtraBold,
            )
        }
        Column {
            Text(
                title,
                color = Brand.G900,
                fontSize = 13.sp,
                fontWeight = FontWeight.Bold,
            )
            Spacer(Modifier.height(3.dp))
            Text(
                body,
                color = Brand.G500,
                fontSize = 11.4.sp,
                lineHeight = 16.sp,
            )
        }
    }
}

/**
 * Shows the fee row and one eligibility card for a loaded PortOutInfo, or only a loading line when
 * info is null.
 */
@Composable
private fun PolicyCard(info: PortOutInfo?) {
    // The null branch returns early, so nothing below it can read info before it has loaded.
    if (info == null) {
        Box(modifier = Modifier.padding(14.dp)) {
            Text(
                tr("portout_checking"),
                color = Brand.G400,
                fontSize = 11.5.sp,
            )
        }
        return
    }
    Column {
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .clip(RoundedCornerShape(12.dp))
                .background(Brand.G50)
                .padding(horizontal = 14.dp, vertical = 12.dp),
            horizontalArrangement = Arrangement.SpaceBetween,
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Column {
                Text(
                    tr("portout_fee_label"),
                    color = Brand.G900,
                    fontSize = 12.5.sp,
                    fontWeight = FontWeight.Bold,
                )
                Spacer(Modifier.height(2.dp))
                Text(
                    tr("portout_fee_sub"),
                    color = Brand.G500,
                    fontSize = 10.7.sp,
                )
            }
            // The dollar sign is prepended here and formatMoney supplies two decimals, so a feeUsd
            // of 25.0 shows as "$25.00".
            Text(
                "$" + formatMoney(info.feeUsd),
                color = Brand.Navy,
                fontSize = 15.sp,
                fontWeight = FontWeight.ExtraBold,
            )
        }
        Spacer(Modifier.height(10.dp))
        // The origin check comes first, so a number that was ported in always gets the green
        // ported-in message whatever eligible says. Otherwise eligible picks green, and anything
        // else falls to the amber waiting card.
        if (info.origin == NumberOrigin.PORT_IN) {
            CoolCard(
                tr("portout_cool_portedin"),
                bg = Color(0xFFECFDF5), border = Color(0xFFA7F3D0), textColor = Color(0xFF065F46),
            )
        } else if (info.eligible) {
            CoolCard(
                tr("portout_cool_eligible"),
                bg = Color(0xFFECFDF5), border = Color(0xFFA7F3D0), textColor = Color(0xFF065F46),
            )
        } else {
            CoolCard(
                tr("portout_cool_waiting"),
                bg = Color(0xFFFFFBEB), border = Color(0xFFFDE68A), textColor = Color(0xFF92400E),
            )
        }
    }
}

/**
 * This is the shared card style for the three eligibility messages. Each caller supplies matching
 * background, border and text colours, and the border uses the same 12dp shape as the clip so the
 * outline follows the rounded corners.
 */
@Composable
private fun CoolCard(text: String, bg: Color, border: Color, textColor: Color) {
    Box(
        modifier = Modifier
            .fillMaxWidth()
            .clip(RoundedCornerShape(12.dp))
            .background(bg)
            .border(1.dp, border, RoundedCornerShape(12.dp))
            .padding(horizontal = 14.dp, vertical = 12.dp),
    ) {
        Text(
            text,
            color = textColor,
            fontSize = 11.8.sp,
            lineHeight = 17.sp,
        )
    }
}

/**
 * Formats a dollar amount with exactly two decimals by first converting to whole cents.
 */
private fun formatMoney(v: Double): String {
    // Rounds to the nearest cent with kotlin.math.round, which breaks exact ties toward the even
    // neighbour. For example, 7.2 gives 720 cents and 0.05 gives 5.
    val cents = round(v * 100).toInt()
    // The integer part comes from cents / 100 and the remainder is zero-padded to two digits, so
    // 720 becomes "7.20" and 5 becomes "0.05".
    return "${cents / 100}." + (cents % 100).toString().padStart(2, '0')
}
