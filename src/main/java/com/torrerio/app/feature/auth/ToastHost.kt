/*
 * Shows each new non-null message once as a toast, then reports it consumed.
 */
package com.torrerio.app.feature.auth

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.ui.platform.LocalContext

import com.torrerio.app.ui.components.PaxToast

@Composable
fun ToastHost(message: String?, onConsumed: () -> Unit) {
    val context = LocalContext.current
    // The effect restarts only when message changes, so the caller must clear it in onConsumed for
    // an identical later message to show again.
    LaunchedEffect(message) {
        if (message != null) {
            PaxToast.show(context, message)
            onConsumed()
        }
    }
}
