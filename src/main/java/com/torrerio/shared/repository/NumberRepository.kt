package com.torrerio.shared.repository

import com.torrerio.shared.model.CatalogNumber
import com.torrerio.shared.model.ChangeNumberResult
import com.torrerio.shared.model.LeaseStatus
import com.torrerio.shared.model.NumberOrigin
import com.torrerio.shared.model.PhoneNumber
import com.torrerio.shared.model.Usage
import com.torrerio.shared.network.TorreRioApi
import com.torrerio.shared.network.UsageResponse
import com.torrerio.shared.platform.RecordCache

class NumberRepository(private val api: TorreRioApi, private val records: RecordCache) {

    fun cachedMyNumbers(): List<PhoneNumber>? =
        records.get("numbers", NUMBERS_SER)?.map { it.toDomain() }

    /** Fetches the numbers from the network and caches the fresh list. */
    suspend fun myNumbers(): Result<List<PhoneNumber>> = runCatching {
        val list = api.myNumbers().numbers
        // The raw response list is cached, and each cache read maps it to domain objects again.
        records.put("numbers", NUMBERS_SER, list)
        list.map { it.toDomain() }
    }

    fun cachedUsage(): Usage? = records.get("usage", UsageResponse.serializer())?.toUsage()

    suspend fun usage(): Result<Usage> = runCatching {
        val u = api.usage()
        // An unsuccessful response throws before caching, so the last good usage stays cached.
        if (!u.success) error(u.error ?: "Failed")
        records.put("usage", UsageResponse.serializer(), u)
        u.toUsage()
    }

    suspend fun catalog(areaCode: String? = null): Result<List<CatalogNumber>> = runCatching {
        api.catalog(areaCode).catalog.map { it.toDomain() }
    }

    /**
     * Reserves any available catalog number and activates the resulting lease.
     */
    suspend fun activateRandom(): Result<PhoneNumber> = runCatching {
        val r = api.reserveAny()
        // A missing lease id counts as failure because activation needs it. Every error thrown
        // here becomes a failed Result.
        if (!r.success || r.leaseId == null) error(r.error ?: "No numbers available")
        val a = api.activate(r.leaseId)
        if (!a.success) error(a.error ?: "Activation failed")
        // When the reservation has no number, e164 is empty and so is the area code. drop(2) skips
        // "+1", so "+14155550123" gives area code "415".
        val e164 = r.number.orEmpty()
        PhoneNumber(
            leaseId = r.leaseId, e164 = e164, display = formatUs(e164),
            areaCode = e164.drop(2).take(3), status = LeaseStatus.ACTIVE,
            origin = NumberOrigin.SELECTED, plan = "starter",
        )
    }

    /**
     * Changes the number of the given lease to [newE164]. When `requiresPayment` is true the
     * result carries the [ChangeNumberResult.clientSecret] and the fee to be paid.
     */
    suspend fun changeNumber(leaseId: String, newE164: String, idemKey: String): Result<ChangeNumberResult> =
        runCatching {
            val r = api.changeNumber(leaseId, newE164, idemKey)
            if (!r.success) error(r.error ?: "Change failed")
            // Without an op, opId is empty and feeMinor is zero.
            ChangeNumberResult(
                requiresPayment = r.requiresPayment,
                newNumber = r.newNumber?.e164,
                opId = r.op?.id.orEmpty(),
                feeMinor = r.op?.feeMinor ?: 0,
                clientSecret = r.clientSecret,
            )
        }
}
