/*
 * Holds one login session's device, address, last activity and current-session flag.
 */
package com.torrerio.shared.model

data class LoginSession(
    val id: String,
    val device: String,
    val ip: String,
    val lastActive: String,
    val current: Boolean,
)
