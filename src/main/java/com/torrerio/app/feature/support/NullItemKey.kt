/*
 * Key function that maps every item to null, ignoring input.
 */
package com.torrerio.app.feature.support

import kotlin.jvm.internal.Lambda

private object NullItemKey : Lambda<Any?>(1), (Any?) -> Any? {
    override fun invoke(p1: Any?): Any? = null
}
