/*
 * Holds one message tied to a lease, with direction, both numbers and read flag.
 */
package com.torrerio.shared.model

data class Message(
    val id: String,
    val leaseId: String,
    val direction: Direction,
    val fromNumber: String,
    val toNumber: String,
    val body: String,
    val sentAt: String,
    val read: Boolean,
)
