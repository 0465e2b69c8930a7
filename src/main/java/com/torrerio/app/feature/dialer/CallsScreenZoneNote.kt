package com.torrerio.app.feature.dialer

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.torrerio.app.ui.components.ZoneNote

/**
 * Calls list item showing the zone note with a small top padding.
 */
@Composable
fun LazyItemScope.CallsScreenZoneNote() {
    // Only the top edge gets 2.dp of space; start, end and bottom stay flush at zero.
    ZoneNote(
        modifier = Modifier.padding(start = 0.dp, end = 0.dp, top = 2.dp, bottom = 0.dp)
    )
}
