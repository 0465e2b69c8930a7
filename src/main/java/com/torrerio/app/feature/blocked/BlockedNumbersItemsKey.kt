/*
 * Turns a per-item key function into an index-based key lookup.
 */
package com.torrerio.app.feature.blocked

private class BlockedNumbersItemsKey<T>(
    private val key: Function1<T, Any>,
    private val items: List<T>,
) : Function1<Int, Any> {
    override fun invoke(index: Int): Any {
        // Throws if index is outside items.
        return key.invoke(items.get(index))
    }
}
