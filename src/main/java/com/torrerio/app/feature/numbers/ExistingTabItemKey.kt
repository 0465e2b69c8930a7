/*
 * Wraps a key function taking an index and a number into a lookup that takes only an index,
 * reading from a fixed list.
 */
package com.torrerio.app.feature.numbers

import com.torrerio.shared.model.PhoneNumber

internal class ExistingTabItemKey(
    private val key: (Int, PhoneNumber) -> Any,
    private val items: List<PhoneNumber>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(index, items[index])
}
