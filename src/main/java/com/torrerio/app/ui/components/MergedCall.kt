package com.torrerio.app.ui.components

import com.torrerio.shared.model.CallLogEntry

/** A recents row: one entry, or a consecutive same-peer run collapsed to a single row
 * with a count (`newest` is the entry the row shows). */
data class MergedCall(val newest: CallLogEntry, val count: Int)
