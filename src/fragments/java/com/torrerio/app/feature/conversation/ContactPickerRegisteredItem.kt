/*
 * Renders one contact-picker row for a lazy list index and gives ContactLine a composable built
 * from whether the number is in inTorreRio. The same changed bits as ContactPickerItemContent
 * decide whether the whole row is skipped. Otherwise it looks up the (name, address) pair and
 * computes membership. It then builds the slot composable and a remembered click action and calls
 * ContactLine. Replace groups wrap this work so the composer can match it across recompositions.
 */
package com.torrerio.app.feature.conversation

import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.runtime.Composer
import androidx.compose.runtime.internal.rememberComposableLambda
import androidx.compose.runtime.isTraceInProgress
import androidx.compose.runtime.sourceInformation
import androidx.compose.runtime.traceEventEnd
import androidx.compose.runtime.traceEventStart

/** Contact row that also hands [ContactLine] a composable built from the contact's TorreRio membership. */
class ContactPickerRegisteredItem(
    private val items: List<Pair<String, String>>,
    private val inTorreRio: Set<String>,
    private val onPick: (String) -> Unit,
    private val vm: ConversationViewModel,
) : (LazyItemScope, Int, Composer, Int) -> Unit {
    override fun invoke(
        scope: LazyItemScope,
        index: Int,
        composer: Composer,
        changed: Int,
    ) {
        sourceInformation(composer, "C152@7074L22:LazyDsl.kt#428nma")
        var dirty = changed
        if ((changed and 6) == 0) {
            dirty = dirty or (if (composer.changed(scope)) 4 else 2)
        }
        if ((changed and 48) == 0) {
            dirty = dirty or (if (composer.changed(index)) 32 else 16)
        }
        // Skips only when the masked bits equal 146 and the composer is skipping. A caller passing
        // changed = 0 never skips, because dirty then holds only 2 or 4 and 16 or 32.
        if ((dirty and 147) == 146 && composer.skipping) {
            composer.skipToGroupEnd()
        } else {
            if (isTraceInProgress()) {
                traceEventStart(
                    -632812321, dirty, -1,
                    "androidx.compose.foundation.lazy.items.<anonymous> (LazyDsl.kt:152)"
                )
            }
            val (name, rawAddr) = items[index]
            composer.startReplaceGroup(325007022)
            // For "+44 20 7946 0958" the digits are "442079460958", and the key checked is
            // "2079460958". With fewer than ten digits, all of them are used. An address with no
            // digits checks the empty string.
            val display = rawAddr
            // Membership is keyed by the last 10 digits of the number.
            val isTorreRio = display.filter { it.isDigit() }.takeLast(10) in inTorreRio
            // Keeps one composable lambda under this key across recompositions. Each pass updates
            // it with a ContactPickerItemBody built from the current flag, vm, name and address.
            val registeredIcon = rememberComposableLambda(
                993814214, true,
                ContactPickerItemBody(isTorreRio, vm, name, rawAddr),
                composer, 54
            )
            composer.startReplaceGroup(-405145530)
            // The click action is rebuilt only for a new onPick or address. A change in membership
            // alone reuses the stored one.
            val invalid = composer.changed(onPick) or composer.changed(rawAddr)
            var remembered: Any? = composer.rememberedValue()
            if (invalid || remembered === Composer.Companion.Empty) {
                val value = ContactPickerPickAction(onPick, rawAddr)
                composer.updateRememberedValue(value)
                remembered = value
            }
            val rowClick = remembered as Function0<Unit>
            composer.endReplaceGroup()
            // Unlike ContactPickerItemContent, this passes registeredIcon in the slot.
            ContactLine(name, rawAddr, registeredIcon, rowClick, composer, 384, 0)
            composer.endReplaceGroup()
            if (isTraceInProgress()) {
                traceEventEnd()
            }
        }
    }
}
