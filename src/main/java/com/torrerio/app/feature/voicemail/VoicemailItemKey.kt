/*
 * Turns a per-entry key function into an index-based one; an out-of-range index throws.
 */
package com.torrerio.app.feature.voicemail

import com.torrerio.shared.model.CallLogEntry

private class VoicemailItemKey(
    private val key: (CallLogEntry) -> Any,
    private val items: List<CallLogEntry>,
) : (Int) -> Any {
    override fun invoke(i: Int) = key(items[i])
}
