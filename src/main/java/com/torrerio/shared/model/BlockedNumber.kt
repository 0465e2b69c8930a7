/*
 * Immutable value record for one blocked number, with a name and date.
 */
package com.torrerio.shared.model

/**
 * Equality and copy cover all three string fields together.
 */
data class BlockedNumber(val number: String, val name: String, val date: String)
