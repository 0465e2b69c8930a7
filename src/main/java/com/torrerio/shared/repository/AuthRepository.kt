package com.torrerio.shared.repository

import com.torrerio.shared.model.User
import com.torrerio.shared.network.LoginRequest
import com.torrerio.shared.network.TorreRioApi
import com.torrerio.shared.platform.RecordCache
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Authorization flow over the API. Returns Result so the view models
 * can surface errors without touching exceptions; the token is persisted by
 * TokenStore.
 */
class AuthRepository(
    private val api: TorreRioApi,
    private val store: TokenStore,
    private val records: RecordCache,
) {
    /**
     * SupervisorJob keeps one failed background call from cancelling the scope for later logout
     * calls.
     */
    private val background = CoroutineScope(SupervisorJob() + Dispatchers.Default)

    suspend fun login(email: String, password: String): Result<User> = runCatching {
        val response = api.login(LoginRequest(email.trim().lowercase(), password))
        if (!response.success || response.token == null || response.user == null) {
            throw IllegalStateException(response.error ?: "Login failed")
        }
        val user = response.user.toDomain()
        // Clears the previous session's cached records before the new token is saved, so cached
        // data from another account is never read under the new login.
        records.clear()
        store.save(response.token, user)
        user
    }

    fun loggedIn(): Boolean = store.token() != null

    fun currentUser(): User? = store.currentUser()

    /**
     * Clears the local session and cache, then calls the server's appLogout
     * in the background (fire-and-forget, failures ignored).
     */
    fun logout() {
        // The token must be read before store.clear(), or it would be null and the server logout
        // would be skipped.
        val token = store.token()
        store.clear()
        records.clear()
        if (token != null) {
            background.launch { runCatching { api.appLogout(token) } }
        }
    }
}
