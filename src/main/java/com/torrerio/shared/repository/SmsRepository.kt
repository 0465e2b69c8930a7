package com.torrerio.shared.repository

import com.torrerio.shared.network.TorreRioApi
import com.torrerio.shared.network.FeaturesResponse
import com.torrerio.shared.platform.RecordCache

/**
 * SMS surface. The SMS flag and the open SMS lines ride on the features
 * payload, which is cached under "features".
 */
class SmsRepository(
    private val api: TorreRioApi,
    private val records: RecordCache,
) {
    /**
     * Synchronous read of the cached features payload. Returns null when
     * nothing is cached and an empty list when SMS is off.
     */
    fun cachedOpenLines(): List<String>? {
        val r = records.get("features", FeaturesResponse.serializer()) ?: return null
        return if (r.sms) r.smsLines else emptyList()
    }

    suspend fun openLines(): Result<List<String>> = runCatching {
        val r = api.features()
        // The payload is cached before the SMS check, so cachedOpenLines sees it even when SMS is
        // off.
        records.put("features", FeaturesResponse.serializer(), r)
        if (r.sms) r.smsLines else emptyList()
    }

    suspend fun send(from: String, to: String, body: String): Result<Unit> = runCatching {
        val response = api.sendSms(from, to, body)
        // An unsuccessful response fails the Result even when no error text came back.
        if (!response.success) error(response.error ?: "Send failed")
    }
}
