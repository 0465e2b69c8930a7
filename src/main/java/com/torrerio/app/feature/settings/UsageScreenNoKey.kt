/*
 * A function that returns null for any item it is given.
 */
package com.torrerio.app.feature.settings

object UsageScreenNoKey : (Any?) -> Any? {
    override fun invoke(item: Any?): Nothing? = null
}
