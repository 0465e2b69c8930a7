package com.torrerio.shared.platform

import com.torrerio.shared.model.User
import com.torrerio.shared.repository.TokenStore
import com.russhwolf.settings.Settings
import kotlinx.serialization.json.Json

/**
 * [TokenStore] backed by multiplatform-settings. Stores the bearer token and
 * the authenticated [User] (serialized as JSON).
 *
 * Note: values are kept in plain settings, not in a secure store.
 */
class SettingsTokenStore(private val settings: Settings) : TokenStore {

    override fun token(): String? = settings.getStringOrNull(KEY_TOKEN)

    override fun save(token: String, user: User) {
        settings.putString(KEY_TOKEN, token)
        // Two separate writes: the token, then the user encoded as JSON.
        settings.putString(KEY_USER, json.encodeToString(StoredUser.serializer(), StoredUser.from(user)))
    }

    override fun clear() {
        // Only the two auth keys are removed; other settings stay.
        settings.remove(KEY_TOKEN)
        settings.remove(KEY_USER)
    }

    override fun currentUser(): User? {
        val raw = settings.getStringOrNull(KEY_USER) ?: return null
        // Missing, unparseable or unconvertible stored data yields null instead of throwing.
        return runCatching { json.decodeFromString(StoredUser.serializer(), raw).toDomain() }.getOrNull()
    }

    private companion object {
        const val KEY_TOKEN = "torrerio.auth.token"
        const val KEY_USER = "torrerio.auth.user"
        /**
         * Extra fields in stored user JSON are ignored when decoding.
         */
        val json = Json { ignoreUnknownKeys = true }
    }
}
