package com.torrerio.shared.repository

import com.torrerio.shared.model.User

/** Platform-specific persistence for the authenticated session. */
interface TokenStore {
    /** Persists the session `token` together with the authenticated `user`. */
    fun save(token: String, user: User)

    /** The stored session token, or null when not signed in. */
    fun token(): String?

    /** The stored user, or null when no session exists. */
    fun currentUser(): User?

    /** Removes the session. */
    fun clear()
}
