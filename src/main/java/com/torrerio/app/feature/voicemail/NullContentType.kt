/*
 * A function object that maps any argument, null included, to null.
 */
package com.torrerio.app.feature.voicemail

private object NullContentType : (Any?) -> Nothing? {
    override fun invoke(p1: Any?) = null
}
