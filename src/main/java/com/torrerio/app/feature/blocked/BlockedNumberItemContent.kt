/*
 * Renders one blocked-number row looked up by list index.
 */
package com.torrerio.app.feature.blocked

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState

import com.torrerio.shared.model.BlockedNumber

@Composable
private fun LazyItemScope.BlockedNumberItemContent(
    items: List<BlockedNumber>,
    confirmUnblock: MutableState<BlockedNumber?>,
    index: Int,
) {
    // index must lie within items, or this throws.
    val n = items[index]
    // Tapping the row stores that number in confirmUnblock.
    BlockedRow(n, { confirmUnblock.value = n })
}
