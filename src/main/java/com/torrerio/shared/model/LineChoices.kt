package com.torrerio.shared.model

/** A catalog of [lines] plus the [groups] to render. */
data class LineChoices(
    val lines: List<Line>,
    val groups: List<LineGroup>,
)
