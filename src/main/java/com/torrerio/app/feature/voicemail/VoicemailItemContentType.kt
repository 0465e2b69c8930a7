/*
 * Turns a per-entry content-type function into an index-based one by looking up items[i].
 */
package com.torrerio.app.feature.voicemail

import com.torrerio.shared.model.CallLogEntry

private class VoicemailItemContentType(
    private val contentType: (CallLogEntry) -> Any?,
    private val items: List<CallLogEntry>,
) : (Int) -> Any? {
    override fun invoke(i: Int) = contentType(items[i])
}
