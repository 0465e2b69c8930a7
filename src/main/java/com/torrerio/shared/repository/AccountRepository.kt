/*
 * Maps account and security actions onto single calls to TorreRioApi, with one suspend function
 * per action. The repository keeps no state beyond the api reference, so it imposes no call order
 * of its own.
 */
package com.torrerio.shared.repository

import com.torrerio.shared.model.LoginSession
import com.torrerio.shared.network.TorreRioApi
import com.torrerio.shared.network.ProfileRequest

/**
 * Account and security operations backed by [TorreRioApi]. Each call's outcome
 * is wrapped in a [Result]; an unsuccessful server reply becomes a failure
 * carrying the server `error` string or a fallback message.
 */
class AccountRepository(
    private val api: TorreRioApi,
) {
    /**
     * Unlike the other methods, this one checks no success flag. Only a thrown exception yields a
     * failure, and an empty server list is a success with an empty list.
     */
    suspend fun sessions(): Result<List<LoginSession>> = runCatching {
        api.sessions().sessions.map { s ->
            LoginSession(
                id = s.id,
                device = s.device,
                ip = s.ip,
                lastActive = s.lastActive,
                current = s.current,
            )
        }
    }

    suspend fun updateProfile(
        firstName: String,
        lastName: String,
        language: String,
    ): Result<Unit> = runCatching {
        // The arguments are passed by position, so their order must match ProfileRequest's
        // constructor.
        val result = api.updateProfile(ProfileRequest(firstName, lastName, language))
        // error throws IllegalStateException, which runCatching turns into the failure. For
        // example, success false with error null yields the message "Save failed".
        if (!result.success) error(result.error ?: "Save failed")
    }

    suspend fun changePassword(old: String, new: String): Result<Unit> =
        runCatching {
            val result = api.changePassword(old, new)
            if (!result.success) error(result.error ?: "Change failed")
        }

    suspend fun forgotPassword(email: String): Result<Unit> = runCatching {
        val result = api.forgotPassword(email)
        if (!result.success) error(result.error ?: "Failed")
    }

    suspend fun verifyOtp(code: String): Result<Unit> = runCatching {
        val result = api.verifyOtp(code)
        // A rejected code with no server message gets the specific text "Invalid code".
        if (!result.success) error(result.error ?: "Invalid code")
    }

    suspend fun resendOtp(): Result<Unit> = runCatching {
        val result = api.resendOtp()
        if (!result.success) error(result.error ?: "Failed")
    }

    suspend fun toggle2fa(enabled: Boolean): Result<Unit> = runCatching {
        val result = api.toggle2fa(enabled)
        if (!result.success) error(result.error ?: "Failed")
    }

    suspend fun deleteAccount(): Result<Unit> = runCatching {
        val result = api.deleteAccount()
        if (!result.success) error(result.error ?: "Failed")
    }
}
