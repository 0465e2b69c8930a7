/*
 * Shows a rating screen where the user taps one of five stars and then gets a follow-up panel that
 * depends on the chosen rating. All displayed values come from RateViewModel's state flow, and
 * every user action goes back to the model through setRating, setComment, submit or rateOnStore.
 * Ratings of 1 to 3 show a comment field and a send button that calls submit(false). Ratings of 4
 * or 5 show a store button and a text link that calls submit(true). Toasts are passed to
 * ToastHost, and once state.done turns true the screen waits 1400 ms and then calls onBack.
 */
package com.torrerio.app.feature.support

import androidx.compose.animation.core.animateFloatAsState
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.OutlinedTextFieldDefaults
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.scale
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.torrerio.app.feature.auth.ToastHost
import com.torrerio.app.feature.onboarding.ui.BackButton
import com.torrerio.app.feature.onboarding.ui.VBrand
import com.torrerio.app.feature.onboarding.ui.VButton
import com.torrerio.app.ui.tr
import kotlinx.coroutines.delay
import org.koin.androidx.compose.koinViewModel

@Composable
fun RateScreen(
    onBack: () -> Unit,
    model: RateViewModel = koinViewModel()
) {
    // Each new state emission triggers a recomposition, and collection pauses while the lifecycle
    // is below STARTED, so changes the model makes while the screen is hidden appear only when it
    // becomes visible again.
    val state by model.state.collectAsStateWithLifecycle()
    // ToastHost gets the current toast together with the model's consumeToast reference, so
    // clearing the toast is left to the model rather than handled by this screen.
    ToastHost(state.toast, model::consumeToast)

    // Brief pause once done, then go back.
    LaunchedEffect(state.done) {
        // The effect also runs on first composition while done is still false, so this check keeps
        // it from navigating early; if done flips back to false within the 1400 ms, the key change
        // cancels the delay and onBack is not called.
        if (state.done) {
            delay(1400)
            onBack()
        }
    }

    Column(
        modifier = Modifier
            .fillMaxSize()
            .background(Color.White)
            .statusBarsPadding()
            .verticalScroll(rememberScrollState())
            .padding(start = 18.dp, top = 14.dp, end = 18.dp, bottom = 30.dp),
        horizontalAlignment = Alignment.CenterHorizontally
    ) {
        // Aligning to Start overrides the column's centered alignment for this child only, so the
        // back button sits at the left edge while everything else stays centered.
        BackButton(onBack, modifier = Modifier.align(Alignment.Start))

        // Brand mark — a soft rounded gradient bubble with a heart.
        Box(
            modifier = Modifier
                .size(80.dp)
                .padding(top = 0.dp)
                .clip(RoundedCornerShape(22.dp))
                .background(Brush.linearGradient(listOf(VBrand.soft, VBrand.mid))),
            contentAlignment = Alignment.Center
        ) {
            Text("💙", fontSize = 35.sp)
        }

        Spacer(Modifier.height(16.dp))

        Text(
            tr("rate_title"),
            color = VBrand.g900,
            fontSize = 22.sp,
            fontWeight = FontWeight.Bold
        )
        Spacer(Modifier.height(8.dp))
        Text(
            tr("rate_subtitle"),
            color = VBrand.g500,
            fontSize = 13.sp,
            lineHeight = 19.sp,
            textAlign = TextAlign.Center,
            modifier = Modifier.widthIn(max = 260.dp)
        )

        Spacer(Modifier.height(24.dp))

        // 5-star picker — tapping a star sets the rating.
        Row(
            horizontalArrangement = Arrangement.spacedBy(10.dp),
            verticalAlignment = Alignment.Top
        ) {
            // Star i counts as filled when i is at most the rating, so a rating of 3 fills stars 1
            // to 3 and a rating of 0 leaves all five dim.
            for (i in 1..5) {
                val filled = i <= state.rating
                // The animation calls sit inside a loop with a fixed count of five, which keeps
                // their positions stable across recompositions so each star keeps its own
                // animation state.
                val alpha by animateFloatAsState(
                    targetValue = if (filled) 1f else 0.3f,
                    label = "star-alpha"
                )
                val scale by animateFloatAsState(
                    targetValue = if (filled) 1.15f else 1.0f,
                    label = "star-scale"
                )
                // Tapping a star sends its 1-based index to setRating, and the star's look changes
                // only after the model emits a new rating.
                Text(
                    "⭐",
                    fontSize = 35.sp,
                    modifier = Modifier
                        .graphicsLayer { this.alpha = alpha }
                        .scale(scale)
                        .clickable { model.setRating(i) }
                )
            }
        }

        // Result panel — shown once a star is picked. Low ratings gather
        // feedback; high ratings point to the store listing.
        if (state.rating > 0) {
            Spacer(Modifier.height(20.dp))
            // Ratings 1 to 3 take the feedback branch and 4 to 5 take the store branch, and a
            // rating of 0 never gets here because of the check above.
            val low = state.rating <= 3

            Text(
                tr(if (low) "rate_low_title" else "rate_high_title"),
                color = VBrand.g900,
                fontSize = 15.sp,
                fontWeight = FontWeight.Bold,
                textAlign = TextAlign.Center
            )
            Spacer(Modifier.height(6.dp))
            Text(
                tr(if (low) "rate_low_body" else "rate_high_body"),
                color = VBrand.g600,
                fontSize = 12.sp,
                lineHeight = 17.sp,
                textAlign = TextAlign.Center
            )

            Spacer(Modifier.height(14.dp))

            if (low) {
                // The field shows only state.comment, so each keystroke goes through setComment
                // and appears only once the model echoes it back in the state.
                OutlinedTextField(
                    value = state.comment,
                    onValueChange = model::setComment,
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 90.dp),
                    textStyle = LocalTextStyle.current.copy(
                        color = VBrand.g900,
                        fontSize = 13.sp
                    ),
                    placeholder = {
                        Text(
                            tr("rate_feedback_ph"),
                            color = VBrand.g400,
                            fontSize = 13.sp
                        )
                    },
                    shape = RoundedCornerShape(12.dp),
                    colors = OutlinedTextFieldDefaults.colors(
                        focusedContainerColor = Color.White,
                        unfocusedContainerColor = VBrand.g50,
                        focusedBorderColor = VBrand.blueLt,
                        unfocusedBorderColor = VBrand.g200
                    )
                )
                Spacer(Modifier.height(12.dp))
                // The feedback path submits with false.
                VButton(tr("rate_send_feedback"), onClick = { model.submit(false) })
            } else {
                // On the high branch the store button calls rateOnStore and does not call submit.
                VButton(tr("rate_on_store"), onClick = model::rateOnStore)
                Spacer(Modifier.height(10.dp))
                // This link is the high branch's only route to submit, and it passes true.
                Text(
                    tr("rate_no_thanks"),
                    color = VBrand.g400,
                    fontSize = 11.sp,
                    modifier = Modifier.clickable { model.submit(true) }
                )
            }
        }
    }
}
