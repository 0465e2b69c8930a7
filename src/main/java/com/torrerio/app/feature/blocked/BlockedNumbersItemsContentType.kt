/*
 * Turns a per-item content-type function into the index-based lookup lazy lists expect.
 */
package com.torrerio.app.feature.blocked

private class BlockedNumbersItemsContentType<T>(
    private val contentType: Function1<T, Any?>,
    private val items: List<T>,
) : Function1<Int, Any?> {
    override fun invoke(index: Int): Any? {
        // Throws if index is outside items.
        return contentType.invoke(items.get(index))
    }
}
