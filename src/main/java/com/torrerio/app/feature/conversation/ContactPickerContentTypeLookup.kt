/*
 * Turns a row index into a content type by applying contentType to the item at that index.
 */
package com.torrerio.app.feature.conversation

import kotlin.Pair

class ContactPickerContentTypeLookup(
    private val contentType: (Pair<String, String>) -> Any?,
    private val items: List<Pair<String, String>>,
) : (Int) -> Any? {
    override fun invoke(index: Int): Any? {
        return contentType(items[index])
    }
}
