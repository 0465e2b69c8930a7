package com.torrerio.app.ui

import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.lifecycle.compose.collectAsStateWithLifecycle

import com.torrerio.shared.i18n.Strings

/**
 * Live translation composable. Subscribing to [Strings.lang] makes every `tr(...)` call
 * recompose when the language changes.
 */
@Composable
fun tr(key: String): String {
    // Collecting with lifecycle awareness pauses language updates while the caller's lifecycle is
    // below STARTED.
    val lang by Strings.lang.collectAsStateWithLifecycle()
    // Reading the language state ties the caller to language changes.
    return Strings.t(key).also { lang }
}
