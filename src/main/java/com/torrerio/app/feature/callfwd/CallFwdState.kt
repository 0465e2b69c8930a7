/*
 * Editable call-forwarding form values, plus load and toggle tracking flags.
 */
package com.torrerio.app.feature.callfwd

data class CallFwdState(
    val enabled: Boolean = false,
    val forwardTo: String = "",
    val loaded: Boolean = false,
    val toggledSinceLoad: Boolean = false,
)
