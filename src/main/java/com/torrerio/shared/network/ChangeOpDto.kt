/*
 * Holds an operation's id, status, free flag and integer fee as a kotlinx-serializable value.
 */
package com.torrerio.shared.network

import kotlinx.serialization.Serializable

@Serializable
data class ChangeOpDto(
    val id: String,
    val status: String,
    val isFree: Boolean,
    val feeMinor: Int
)
