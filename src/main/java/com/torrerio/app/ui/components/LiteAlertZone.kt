package com.torrerio.app.ui.components

import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier

/**
 * The "zone" item at the top of a list: the note naming the time zone the list's times are shown
 * in, with its change link (the same item the Calls list shows).
 */
@Composable
fun LiteAlertZone(modifier: Modifier = Modifier) {
    ZoneNote(modifier)
}
