package com.torrerio.shared.platform

import com.torrerio.shared.model.User
import kotlinx.serialization.Serializable

/**
 * The signed-in [User] as [SettingsTokenStore] keeps it in settings (JSON).
 */
@Serializable
data class StoredUser(
    val id: String,
    val email: String,
    val firstName: String = "",
    val lastName: String = "",
    val displayName: String = "",
    val plan: String = "",
    val emailVerified: Boolean = false,
) {
    fun toDomain(): User = User(id, email, firstName, lastName, displayName, plan, emailVerified)

    companion object {
        fun from(user: User): StoredUser = StoredUser(
            user.id, user.email, user.firstName, user.lastName, user.displayName, user.plan, user.emailVerified,
        )
    }
}
