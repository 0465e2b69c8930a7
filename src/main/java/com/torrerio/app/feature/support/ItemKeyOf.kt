package com.torrerio.app.feature.support

import kotlin.jvm.internal.Lambda

/** Maps an item index to the key of the item at that index. */
private class ItemKeyOf(
    private val key: (Any?) -> Any?,
    private val items: List<Any?>,
) : Lambda<Any?>(1), (Int) -> Any? {
    /**
     * An index outside items throws IndexOutOfBoundsException before key runs.
     */
    override fun invoke(index: Int): Any? = key(items[index])
}
