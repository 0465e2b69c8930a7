package com.torrerio.app.feature.conversation

import com.torrerio.shared.model.Message

/**
 * Adapts a per-message key function into an index-based lookup over items.
 */
class ItemKeyLookup(private val key: (Message) -> Any, private val items: List<Message>) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
