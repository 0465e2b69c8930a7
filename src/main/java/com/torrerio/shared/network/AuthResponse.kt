package com.torrerio.shared.network

import kotlinx.serialization.Serializable

/**
 * Reply to login, register and OTP verification. [code] names the reason of a refused login;
 * [lines] and [groups] are sent when the account has no current line or group yet. [devOtp] is
 * the e-mail code, sent only by a development server.
 */
@Serializable
data class AuthResponse(
    val success: Boolean = false,
    val token: String? = null,
    val user: UserDto? = null,
    val error: String? = null,
    val code: String? = null,
    val lines: List<LineDto>? = null,
    val groups: List<GroupDto>? = null,
    val currentLine: LineDto? = null,
    val currentGroup: GroupDto? = null,
    val devOtp: String? = null,
)
