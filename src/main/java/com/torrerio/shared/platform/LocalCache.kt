package com.torrerio.shared.platform

import java.io.IOException

/** Simple key-value persistence for cached JSON payloads. */
interface LocalCache {
    @Throws(IOException::class)
    fun get(key: String): String?

    @Throws(IOException::class)
    fun put(key: String, value: String)

    /**
     * Declares no IOException, unlike get and put; callers still wrap it.
     */
    fun clear()
}
