package com.torrerio.app.feature.conversation

/** Default content type for picker rows: none. */
object ContactPickerNullContentType : (Any?) -> Any? {
    /**
     * Returning null for every item puts all rows in one content type.
     */
    override fun invoke(item: Any?): Any? = null
}
