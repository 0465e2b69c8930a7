package com.torrerio.app.feature.blocked

// Gives every item no content type.
private object BlockedNumbersItemsNullKey : Function1<Any?, Nothing?> {
    /**
     * Ignores its argument and can only return null.
     */
    override fun invoke(item: Any?): Nothing? {
        return null
    }
}
