/*
 * Marks where a port-in request is: idle, in flight, or done.
 */
package com.torrerio.app.feature.portin

sealed interface PortInState {
    data object Idle : PortInState
    data object Submitting : PortInState
    data object Submitted : PortInState
}
