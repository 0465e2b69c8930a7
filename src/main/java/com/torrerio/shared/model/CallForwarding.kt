package com.torrerio.shared.model

/** Call forwarding setting: whether it is on and the number calls go to. */
data class CallForwarding(val enabled: Boolean, val forwardTo: String?)
