/*
 * Produces a short label for the active network's transport and splits cellular into a generation
 * label. watch registers one telephony callback on Android 12 and later, when READ_PHONE_STATE is
 * granted. That callback stores the latest display override in a volatile field read from any
 * thread. generation checks that override first for 5G, then falls back to the data network type.
 * of wraps the lookup in runCatching, so any exception yields null.
 */
package com.torrerio.app.calling

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Build
import android.telephony.TelephonyCallback
import android.telephony.TelephonyDisplayInfo
import android.telephony.TelephonyManager
import androidx.core.content.ContextCompat

object NetworkLabel {

    // Last display override reported by the telephony callback; -1 until one arrives.
    @Volatile private var watching = false
    @Volatile private var displayOverride = -1

    /** Short label for the active network's transport, or null if it can't be determined. */
    fun of(context: Context): String? = runCatching {
        val cm = context.getSystemService(ConnectivityManager::class.java) ?: return@runCatching null
        val caps = cm.getNetworkCapabilities(cm.activeNetwork) ?: return@runCatching null
        // Order decides overlaps: a network with both wifi and VPN transports is labeled "wifi",
        // so "vpn" appears only when none of the earlier transports is present.
        when {
            caps.hasTransport(NetworkCapabilities.TRANSPORT_WIFI) -> "wifi"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_ETHERNET) -> "ethernet"
            // Falls back to "cellular" when permission is missing or the type is unlisted.
            caps.hasTransport(NetworkCapabilities.TRANSPORT_CELLULAR) -> generation(context) ?: "cellular"
            caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN) -> "vpn"
            else -> "other"
        }
    }.getOrNull()

    /** Registers once for display-info changes so the 5G override can be reported;
     *  registration failures are ignored. */
    fun watch(context: Context) {
        // registerTelephonyCallback needs Android 12 (S), and the permission is checked before
        // registering.
        if (watching || Build.VERSION.SDK_INT < Build.VERSION_CODES.S ||
            !granted(context)
        ) return
        val tm = context.getSystemService(TelephonyManager::class.java) ?: return
        runCatching {
            tm.registerTelephonyCallback(
                context.mainExecutor,
                object : TelephonyCallback(), TelephonyCallback.DisplayInfoListener {
                    override fun onDisplayInfoChanged(info: TelephonyDisplayInfo) {
                        displayOverride = info.overrideNetworkType
                    }
                },
            )
            // Set only after registration succeeds, so a failed attempt is tried again on a later
            // call.
            watching = true
        }
    }

    private fun granted(context: Context) =
        ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE) ==
            PackageManager.PERMISSION_GRANTED

    @Suppress("DEPRECATION")
    private fun generation(context: Context): String? {
        if (!granted(context)) return null
        // The display override is what the status bar shows; prefer it over the underlying
        // data network type.
        when (displayOverride) {
            // Any other override, including -1 before the first callback, falls through to the
            // data network type.
            TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA,
            TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_NSA_MMWAVE,
            TelephonyDisplayInfo.OVERRIDE_NETWORK_TYPE_NR_ADVANCED,
            -> return "5g"
        }

        val tm = context.getSystemService(TelephonyManager::class.java) ?: return null
        // This read is reached only after the permission check above; unlisted or unknown types
        // give null.
        return when (tm.dataNetworkType) {
            TelephonyManager.NETWORK_TYPE_GPRS,
            TelephonyManager.NETWORK_TYPE_EDGE,
            -> "2g"

            TelephonyManager.NETWORK_TYPE_UMTS,
            TelephonyManager.NETWORK_TYPE_HSPA,
            TelephonyManager.NETWORK_TYPE_HSPAP,
            -> "3g"

            TelephonyManager.NETWORK_TYPE_LTE -> "4g"

            TelephonyManager.NETWORK_TYPE_NR -> "5g"

            else -> null
        }
    }
}
