package com.torrerio.app.feature.conversation

import com.torrerio.shared.model.Message

/**
 * Adapts a per-message content-type function into an index-based lookup, whose result may be null.
 */
class ItemTypeLookup(private val contentType: (Message) -> Any?, private val items: List<Message>) : (Int) -> Any? {
    override fun invoke(index: Int): Any? = contentType(items[index])
}
