/*
 * Turns a row index into a list key by applying key to the item at that index.
 */
package com.torrerio.app.feature.conversation

import kotlin.Pair

class ContactPickerKeyLookup(
    private val key: (Pair<String, String>) -> Any,
    private val items: List<Pair<String, String>>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any {
        return key(items[index])
    }
}
