/*
 * Wraps the remote line API so each call returns a Result, turning a response whose success flag
 * is false into a failure carrying the server's error text and mapping transfer objects to models.
 * lines() and choices() fetch the same response and store it whole under one cache key, which
 * cachedChoices() reads back to rebuild lines and groups without a network call.
 */
package com.torrerio.shared.repository

import com.torrerio.shared.model.Line
import com.torrerio.shared.model.LineChoices
import com.torrerio.shared.model.LineGroup
import com.torrerio.shared.network.AppLinesResponse
import com.torrerio.shared.network.GroupDto
import com.torrerio.shared.network.LineDto
import com.torrerio.shared.network.TorreRioApi
import com.torrerio.shared.platform.RecordCache

/**
 * Line list + select + group selection. The line list (incl. group membership)
 * is persisted via [records].
 */
class LineRepository(
    private val api: TorreRioApi,
    private val records: RecordCache,
) {
    /**
     * Shared by the writes in lines() and choices() and the read in cachedChoices(); changing it
     * stops older stored data from being found.
     */
    private val linesKey = "lines"

    /**
     * Null when nothing has been stored under the key.
     */
    fun cachedChoices(): LineChoices? = records.get(linesKey, AppLinesResponse.serializer())?.let {
        LineChoices(it.lines.map(LineDto::toLine), it.groups.map(GroupDto::toGroup))
    }

    suspend fun lines(): Result<List<Line>> = runCatching {
        api.appLines().also {
            // The check runs before the cache write, so a failed response never replaces the last
            // good list.
            if (!it.success) throw IllegalStateException(it.error ?: "Failed to load numbers")
            records.put(linesKey, AppLinesResponse.serializer(), it)
        }.lines.map(LineDto::toLine)
    }

    suspend fun select(oid: Long, token: String? = null): Result<Line> = runCatching {
        val r = api.selectLine(oid, token)
        // A successful response without a line also fails.
        if (!r.success || r.line == null) throw IllegalStateException(r.error ?: "Failed to switch number")
        r.line.toLine()
    }

    suspend fun choices(): Result<LineChoices> = runCatching {
        api.appLines().also {
            if (!it.success) throw IllegalStateException(it.error ?: "Failed to load numbers")
            records.put(linesKey, AppLinesResponse.serializer(), it)
        }.let { r ->
            LineChoices(r.lines.map(LineDto::toLine), r.groups.map(GroupDto::toGroup))
        }
    }

    suspend fun selectGroup(gid: Long, token: String? = null): Result<LineGroup> = runCatching {
        val r = api.selectGroup(gid, token)
        if (!r.success || r.group == null) throw IllegalStateException(r.error ?: "Failed to switch")
        r.group.toGroup()
    }

    suspend fun setGroupDefault(oid: Long): Result<LineGroup> = runCatching {
        val r = api.setGroupDefault(oid)
        if (!r.success || r.group == null) throw IllegalStateException(r.error ?: "Failed")
        r.group.toGroup()
    }

    /**
     * Has no success check: the result holds whatever oid the response carries, possibly null.
     */
    suspend fun lastLine(peer: String): Result<Long?> = runCatching { api.lastLine(peer).oid }
}
