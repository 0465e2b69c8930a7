/*
 * Turns one-shot contact-form events into a translated toast, marks the event consumed on the view
 * model and, for pop events, navigates back once or twice; it also provides a click modifier with
 * no visual indication. The handler is rebuilt from its inputs and run by a launched effect keyed
 * on the event.
 */
package com.torrerio.app.feature.contactdetail

import android.content.Context
import androidx.compose.foundation.clickable
import androidx.compose.foundation.interaction.MutableInteractionSource
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.composed
import com.torrerio.shared.i18n.Strings
import kotlinx.coroutines.CoroutineScope

/**
 * Consumes a [ContactFormViewModel.Event] emitted from the form VM —
 * shows a toast and, for the Pop* variants, pops the screen.
 *
 * [onBackTwice] defaults to two [onBack] calls.
 */
@Composable
fun HandleFormEvents(
    event: ContactFormViewModel.Event?,
    ctx: Context,
    vm: ContactFormViewModel,
    onBack: () -> Unit,
    onBackTwice: () -> Unit = {
        onBack()
        onBack()
    },
) {
    // Rebuilt only when a captured input changes, so the effect block always sees the current
    // context, view model and callbacks.
    val handler = remember(event, ctx, vm, onBack, onBackTwice) {
        val block: suspend CoroutineScope.() -> Unit = {
            when (event) {
                is ContactFormViewModel.Event.Toast -> {
                    com.torrerio.app.ui.components.PaxToast.show(ctx, Strings.t(event.message))
                    vm.consumeEvent()
                }
                is ContactFormViewModel.Event.PopOnce -> {
                    com.torrerio.app.ui.components.PaxToast.show(ctx, Strings.t(event.toast))
                    // Consuming before navigating clears the pending event in the view model
                    // first.
                    vm.consumeEvent()
                    onBack()
                }
                is ContactFormViewModel.Event.PopTwice -> {
                    com.torrerio.app.ui.components.PaxToast.show(ctx, Strings.t(event.toast))
                    vm.consumeEvent()
                    onBackTwice()
                }
                // No pending event, so the effect does nothing.
                null -> Unit
            }
        }
        block
    }
    // Here handler is the effect block and event is its only key, so a new event cancels any
    // running block and starts it again.
    LaunchedEffect(event, handler)
}

/** A `clickable` modifier that suppresses the default ripple. */
fun Modifier.clickableNoRipple(onClick: () -> Unit): Modifier = composed {
    // Because of composed, each use site gets its own source, kept across recompositions.
    val interactionSource = remember { MutableInteractionSource() }
    clickable(
        interactionSource = interactionSource,
        indication = null,
        onClick = onClick,
    )
}
