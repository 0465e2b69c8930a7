/*
 * Draws one row of the numbers list for a given index. The row shows a primary card or a secondary
 * card for that number, followed by 10dp of spacing.
 */
package com.torrerio.app.feature.numbers

import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.unit.dp
import com.torrerio.shared.model.PhoneNumber

internal class ExistingTabItemContent(
    private val items: List<PhoneNumber>,
    private val onOpenDrawer: (PhoneNumber) -> Unit,
) : @Composable (LazyItemScope, Int) -> Unit {
    @Composable
    override fun invoke(scope: LazyItemScope, index: Int) {
        val n = items[index]
        // Only the position picks the card, not any field of the number. Index 0 is always
        // primary, so the list's order decides which number gets the primary card.
        if (index == 0) PrimaryNumberCard(n, onOpenDrawer) else SecondaryNumberCard(n, onOpenDrawer)
        Spacer(Modifier.height(10.dp))
    }
}
