/*
 * Renders one contact-picker row for a lazy list index. The call records in dirty whether scope
 * and index changed, and skips the row when those bits allow it. Otherwise it reads the (name,
 * address) pair at index and keeps a click action that is rebuilt only when onPick or the address
 * changes. It then calls ContactLine with no extra slot.
 */
package com.torrerio.app.feature.conversation

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart
import kotlin.Pair

/** Contact row without the extra composable slot of [ContactLine]. */
class ContactPickerItemContent(
    private val items: List<Pair<String, String>>,
    private val onPick: (String) -> Unit,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        var dirty = changed
        // When the caller's bits for scope are unset, the composer is asked: 4 means changed and 2
        // means unchanged. Index uses 32 and 16 the same way.
        if ((changed and 6) == 0) {
            dirty = dirty or (if (composer.changed(scope)) 4 else 2)
        }
        if ((changed and 48) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // 147 masks bits 0, 1, 4 and 7. Skipping needs bit 0 clear, scope and index unchanged (2,
        // 16) and 128 set by the caller. For example, changed = 0 with nothing changed gives dirty
        // = 18, and 18 and 147 = 18, not 146, so the row is drawn.
        if ((dirty and 147) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321, dirty, -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)"
                )
            }
            // An index outside items throws here.
            val (name, rawAddr) = items[index]
            composer.startReplaceGroup(324084803)
            composer.startReplaceGroup(-405186842)
            val invalid = composer.changed(onPick) or composer.changed(rawAddr)
            var remembered: Any? = composer.rememberedValue()
            // Nothing stored yet, or a new onPick or address, builds a fresh
            // ContactPickerPickAction. Otherwise ContactLine gets the same instance as before.
            if (invalid || remembered === Composer.Companion.Empty) {
                val value = ContactPickerPickAction(onPick, rawAddr)
                composer.updateRememberedValue(value)
                remembered = value
            }
            val rowClick = remembered as Function0<Unit>
            composer.endReplaceGroup()
            // Null is passed for the slot that ContactPickerRegisteredItem fills.
            ContactLine(name, rawAddr, null, rowClick, composer, 0, 4)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
