/*
 * Orders Pairs by comparing their first elements as Strings. Any other input fails its cast and
 * throws.
 */
package com.torrerio.app.feature.conversation

import java.util.Comparator
import kotlin.Pair

class ContactPickerNameComparator<T> : Comparator<T> {
    override fun compare(
        a: T,
        b: T,
    ): Int {
        val pa = a as Pair<*, *>
        val pb = b as Pair<*, *>
        return compareValues(pa.first as String, pb.first as String)
    }
}
