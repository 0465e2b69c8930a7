package com.torrerio.app.calling

import android.content.Context
import android.media.RingtoneManager
import android.net.Uri
import androidx.core.content.edit
import androidx.core.net.toUri
import com.torrerio.app.R
import com.torrerio.shared.i18n.Strings

/**
 * Incoming-call ringtones: four bundled presets, the phone's own ringtone, or a
 * custom sound. The choice is stored in shared preferences.
 */
object Ringtones {
    private const val PREFS = "ringtone"
    /**
     * Must equal a preset id so uriFor and label resolve it as that preset.
     */
    const val DEFAULT  = "torrerio"     // the default bundled preset
    const val PHONE    = "phone"     // follow the phone's ringtone
    const val CUSTOM   = "custom"    // a user-picked sound — see [customUri]

    /** A bundled tone: id, raw resource, and string keys for its name and description. */
    data class Preset(val id: String, val raw: Int, val nameKey: String, val descKey: String)

    /**
     * Order matters. The first entry is the last-resort fallback in uriFor.
     */
    val presets = listOf(
        Preset("torrerio",   R.raw.ring_torrerio,   "ring_torrerio",   "ring_torrerio_desc"),
        Preset("chime",   R.raw.ring_chime,   "ring_chime",   "ring_chime_desc"),
        Preset("classic", R.raw.ring_classic, "ring_classic", "ring_classic_desc"),
        Preset("soft",    R.raw.ring_soft,    "ring_soft",    "ring_soft_desc"),
    )

    /**
     * Before any choice is saved, this reads as DEFAULT.
     */
    fun choice(ctx: Context): String =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("choice", null) ?: DEFAULT

    /** The user-picked sound's URI, when one was chosen. */
    fun customUri(ctx: Context): Uri? =
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getString("custom", null)?.toUri()

    fun choose(ctx: Context, choice: String, custom: Uri? = null) {
        ctx.getSharedPreferences(PREFS, Context.MODE_PRIVATE).edit {
            putString("choice", choice)
            // A null custom leaves any earlier custom URI in place, so switching back to CUSTOM
            // reuses it.
            if (custom != null) putString("custom", custom.toString())
        }
    }

    fun presetUri(ctx: Context, p: Preset): Uri =
        "android.resource://${ctx.packageName}/${p.raw}".toUri()

    /** The URI of the chosen ringtone, with fallbacks. */
    fun uriFor(ctx: Context): Uri {
        val c = choice(ctx)
        // Preset ids are checked first, so a stored preset id always maps to its bundled sound.
        presets.firstOrNull { it.id == c }?.let { return presetUri(ctx, it) }
        // CUSTOM with no stored URI falls through to the phone's ringtone.
        if (c == CUSTOM) customUri(ctx)?.let { return it }
        if (c == PHONE || c == CUSTOM) phoneUri(ctx)?.let { return it }
        // Reached for an unknown stored choice, or when neither phone ringtone URI exists.
        return presetUri(ctx, presets.first())     // torrerio — always a working fallback
    }

    /** The phone's current ringtone, or the system default one. */
    fun phoneUri(ctx: Context): Uri? =
        RingtoneManager.getActualDefaultRingtoneUri(ctx, RingtoneManager.TYPE_RINGTONE)
            ?: RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE)

    /** A sound's display name (for the picker), null when it can't be found. */
    fun titleOf(ctx: Context, uri: Uri?): String? =
        uri?.let { runCatching { RingtoneManager.getRingtone(ctx, it)?.getTitle(ctx) }.getOrNull() }

    /** The user-readable name of the selected option, for the settings screen. */
    fun label(ctx: Context): String = when (val c = choice(ctx)) {
        PHONE  -> Strings.t("ring_follow_short")
        // A custom sound whose title can't be read, or with no stored URI, gets the follow-phone
        // label.
        CUSTOM -> titleOf(ctx, customUri(ctx)) ?: Strings.t("ring_follow_short")
        else   -> presets.find { it.id == c }?.let { Strings.t(it.nameKey) } ?: Strings.t("ring_torrerio")
    }
}
