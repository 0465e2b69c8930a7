package com.torrerio.shared.platform

import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.update
import kotlinx.coroutines.launch
import kotlinx.serialization.KSerializer
import kotlinx.serialization.json.Json

/**
 * Per-account cache. Reads: in-memory map, then the backing store. Writes are
 * async on a serial background scope. Keys are namespaced by the account id
 * with non-alphanumeric characters stripped; without an account id nothing is
 * read or cached.
 */
class RecordCache(
    private val store: LocalCache,
    private val account: () -> String?,
) {
    private val json = Json { ignoreUnknownKeys = true; encodeDefaults = true }
    private val memory = MutableStateFlow<Map<String, Any>>(emptyMap())
    /**
     * Parallelism of one runs writes in launch order, so a later put or clear for a key lands
     * after earlier ones.
     */
    private val writer = CoroutineScope(SupervisorJob() + Dispatchers.Default.limitedParallelism(1))

    private fun key(name: String): String? {
        // For example, account "ab-12" gives key "uab12-name"; an id with no letters or digits
        // yields null.
        val safe = account()?.filter { it.isLetterOrDigit() }?.takeIf { it.isNotEmpty() }
            ?: return null
        return "u$safe-$name"
    }

    @Suppress("UNCHECKED_CAST")
    fun <T> get(name: String, serializer: KSerializer<T>): T? {
        val k = key(name) ?: return null
        // A memory hit of another type returns null without consulting the store.
        memory.value[k]?.let { return it as? T }
        // Store or decode failures count as a miss; a successful decode is memoized.
        val raw = runCatching { store.get(k) }.getOrNull() ?: return null
        val decoded = runCatching { json.decodeFromString(serializer, raw) }.getOrNull() ?: return null
        memory.update { it + (k to decoded) }
        return decoded
    }

    fun <T : Any> put(name: String, serializer: KSerializer<T>, value: T) {
        val k = key(name) ?: return
        // Memory is updated first so get sees the value at once; store write failures are dropped.
        memory.update { it + (k to value) }
        writer.launch {
            runCatching { store.put(k, json.encodeToString(serializer, value)) }
        }
    }

    fun clear() {
        // Memory empties immediately; the store clears only after already queued writes.
        memory.value = emptyMap()
        writer.launch { runCatching { store.clear() } }
    }
}
