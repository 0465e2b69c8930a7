package com.torrerio.app.feature.settings

import android.icu.util.TimeZone

/** Resolve a tzid to its canonical id, or return it unchanged if it cannot be resolved. */
fun canonZone(id: String): String = try { TimeZone.getCanonicalID(id) } catch (_: Throwable) { null } ?: id

/** Formats an offset in seconds as e.g. `UTC+0`, `UTC−4`, `UTC+9` or `UTC+5:30`. */
fun offsetText(seconds: Int): String {
    val h = Math.abs(seconds) / 3600
    // e.g. 19800 gives h=5, m=30: "UTC+5:30".
    val m = (Math.abs(seconds) % 3600) / 60
    // Unicode minus sign, not a hyphen; zero shows as "+".
    val sign = if (seconds < 0) "−" else "+"
    return "UTC$sign$h" + if (m == 0) "" else ":${m.toString().padStart(2, '0')}"
}
