/*
 * Adapts a multiplatform-settings instance to LocalCache, storing each JSON payload as a string
 * entry under its key.
 */
package com.torrerio.shared.platform

import com.russhwolf.settings.Settings

/** [LocalCache] backed by multiplatform-settings. */
class SettingsLocalCache(private val settings: Settings) : LocalCache {
    override fun get(key: String): String? = settings.getStringOrNull(key)
    override fun put(key: String, value: String) = settings.putString(key, value)
    /**
     * Clears every entry in this Settings instance, not only the keys RecordCache wrote.
     */
    override fun clear() = settings.clear()
}
