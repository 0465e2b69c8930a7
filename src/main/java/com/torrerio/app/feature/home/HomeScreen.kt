/*
 * Collects HomeViewModel's state with lifecycle awareness and lays it out on an OnboardingPage.
 * The page has a greeting over the first name, a hero card with the primary number, and two
 * equal-width tiles that call the navigation callbacks passed in.
 */
package com.torrerio.app.feature.home

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import org.koin.compose.viewmodel.koinViewModel

import com.torrerio.app.feature.onboarding.ui.OnboardingPage
import com.torrerio.app.feature.onboarding.ui.VBrand
import com.torrerio.app.feature.onboarding.ui.VSub
import com.torrerio.app.feature.onboarding.ui.VTitle
import com.torrerio.app.ui.tr

/** Home: greeting with the first name, the primary number, and shortcuts to dial and messages. */
@Composable
fun HomeScreen(
    onDial: () -> Unit,
    onMessages: () -> Unit,
    vm: HomeViewModel = koinViewModel(),
) {
    // Collection pauses while the lifecycle is below started, and s is the latest value on each
    // recomposition.
    val s by vm.state.collectAsStateWithLifecycle()
    OnboardingPage {
        VSub(tr("home_greeting"))
        // A blank first name shows the welcome text instead.
        VTitle(s.firstName.ifBlank { tr("home_welcome") })
        Column(
            Modifier.fillMaxWidth().clip(RoundedCornerShape(24.dp)).background(VBrand.heroBrush).padding(20.dp),
            verticalArrangement = Arrangement.spacedBy(6.dp),
        ) {
            Text(tr("your_us_number"), color = Color.White, fontSize = 12.sp, fontWeight = FontWeight.Bold)
            // primary is nullable. Without one, the card shows the no-number text.
            Text(s.primary?.display ?: tr("no_number_yet"), color = Color.White, fontSize = 26.sp, fontWeight = FontWeight.Bold)
        }
        Row(horizontalArrangement = Arrangement.spacedBy(12.dp)) {
            // Each pair maps a label to its callback, so the tiles call onDial and onMessages
            // directly. weight(1f) splits the row evenly between the two.
            listOf(tr("qa_new_call") to onDial, tr("qa_message") to onMessages).forEach { (label, action) ->
                Column(
                    Modifier.weight(1f).clip(RoundedCornerShape(16.dp)).background(Color.White).clickable(onClick = action).padding(16.dp),
                    horizontalAlignment = Alignment.CenterHorizontally,
                ) { Text(label, color = VBrand.blue, fontSize = 14.sp, fontWeight = FontWeight.SemiBold) }
            }
        }
    }
}
