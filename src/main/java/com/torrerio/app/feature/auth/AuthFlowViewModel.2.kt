package com.torrerio.app.feature.auth

import com.torrerio.shared.model.User
import com.torrerio.shared.network.UserDto

/**
 * A blank displayName falls back to the trimmed full name: "Ana" and "" give "Ana".
 */
private fun UserDto.toUser(): User = User(
    id = id,
    email = email,
    firstName = firstName,
    lastName = lastName,
    displayName = displayName.ifBlank { "$firstName $lastName".trim() },
    plan = plan,
    emailVerified = emailVerified,
)
