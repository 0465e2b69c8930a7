/*
 * Maps replies from the number-extras endpoints into app models, with each call run inside
 * runCatching. Any thrown exception, including the error() raised when a reply reports failure,
 * therefore comes back as a failed Result rather than propagating to the caller.
 */
package com.torrerio.shared.repository

import com.torrerio.shared.model.BlockedNumber
import com.torrerio.shared.model.IntlCredit
import com.torrerio.shared.model.NumberOrigin
import com.torrerio.shared.model.PortOutInfo
import com.torrerio.shared.model.Referral
import com.torrerio.shared.network.TorreRioApi
import com.torrerio.shared.network.PortInRequest

/** Wraps the number extra endpoints of [TorreRioApi] into [Result]-returning calls. */
class NumberExtrasRepository(private val api: TorreRioApi) {

    // --- Port in ---
    suspend fun portIn(phoneNumber: String, carrier: String, accountNumber: String, pin: String): Result<Unit> = runCatching {
        val r = api.portIn(PortInRequest(phoneNumber, carrier, accountNumber, pin))
        // A failed reply without error text still fails, using the fixed message.
        if (!r.success) error(r.error ?: "Port-in failed")
    }

    // --- Port out ---
    suspend fun portOut(leaseId: String): Result<PortOutInfo> = runCatching {
        val r = api.portOutInfo(leaseId)
        // A missing portOut payload fails the Result, and r.error supplies the message when
        // present.
        val p = r.portOut ?: error(r.error ?: "unavailable")
        // Any origin value other than exactly "port_in" maps to SELECTED.
        PortOutInfo(
            p.feeUsd, p.eligible, p.coolingOffMonths,
            if (p.origin == "port_in") NumberOrigin.PORT_IN else NumberOrigin.SELECTED,
            p.accountNumber, p.pin
        )
    }

    // --- Blocked numbers ---
    suspend fun blocked(): Result<List<BlockedNumber>> = runCatching {
        api.blockedNumbers().blocked.map { BlockedNumber(it.number, it.name, it.date) }
    }
    suspend fun block(number: String): Result<Unit> = runCatching {
        // Block and unblock fail the same way as portIn, with "Failed" as the fallback message.
        val r = api.blockNumber(number); if (!r.success) error(r.error ?: "Failed")
    }
    suspend fun unblock(number: String): Result<Unit> = runCatching {
        val r = api.unblockNumber(number); if (!r.success) error(r.error ?: "Failed")
    }

    // --- International credit ---
    suspend fun intl(): Result<IntlCredit> = runCatching {
        // Amounts stay in minor units, passed through unconverted.
        val r = api.intl(); IntlCredit(r.enabled, r.balanceMinor, r.dailyCapMinor)
    }

    // --- Referral ---
    suspend fun referral(): Result<Referral> = runCatching {
        // For example, rewardUsd 7 yields 700, while a null referral yields a null code, 500 and
        // zero friends joined.
        val ref = api.referral().referral
        // Reward is given in dollars and converted to cents; defaults to 5 when no referral info is present.
        Referral(ref?.code, (ref?.rewardUsd ?: 5) * 100, ref?.friendsJoined ?: 0)
    }
}
