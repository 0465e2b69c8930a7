package com.torrerio.app.feature.voicemail

import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.torrerio.app.ui.components.ZoneNote

/**
 * Header items of the voicemail list: the zone note and a padded [LockedNote].
 */
internal object VoicemailsScreenComposables {
    /**
     * Held as object vals, so every composition reuses the same two lambdas; only LockedNote gets
     * the padding.
     */
    val zoneNote: @Composable LazyItemScope.() -> Unit = { ZoneNote() }
    val lockedNote: @Composable LazyItemScope.() -> Unit = {
        LockedNote(Modifier.padding(horizontal = 20.dp, vertical = 8.dp))
    }
}
