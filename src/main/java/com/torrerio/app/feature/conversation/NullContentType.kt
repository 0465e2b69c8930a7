package com.torrerio.app.feature.conversation

/**
 * Ignores its argument and always returns null as the content type.
 */
object NullContentType : (Any?) -> Nothing? {
    override fun invoke(item: Any?): Nothing? = null
}
