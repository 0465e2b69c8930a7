/*
 * Enumerates exactly two directions, INBOUND and OUTBOUND, with no other values.
 */
package com.torrerio.shared.model

enum class Direction { INBOUND, OUTBOUND }
