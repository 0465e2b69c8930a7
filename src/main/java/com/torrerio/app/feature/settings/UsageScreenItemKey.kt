/*
 * Turns a list index into the key the given function derives for that item.
 */
package com.torrerio.app.feature.settings

class UsageScreenItemKey(
    private val key: (Any?) -> Any,
    private val items: List<Any?>,
) : (Int) -> Any {
    override fun invoke(index: Int): Any = key(items[index])
}
