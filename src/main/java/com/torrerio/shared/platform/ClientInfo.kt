package com.torrerio.shared.platform

/**
 * Process-wide client metadata. Platform code may replace [network] with a
 * supplier describing the current network.
 */
object ClientInfo {
    /**
     * Returns null until platform code installs a supplier.
     */
    var network: () -> String? = { null }
}
