package com.torrerio.shared.i18n

import com.russhwolf.settings.Settings
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * The IANA time zone the app renders call/message times in.
 *
 * The user can pick one explicitly in Settings; otherwise [picked] is null. The pick is a
 * plain IANA id (`"America/New_York"`) persisted on-device.
 */
object AppTimeZone {
    private const val KEY = "app_time_zone"
    private var settings: Settings? = null

    /** The user's explicit time-zone choice, or null when none is picked. */
    private val _picked = MutableStateFlow<String?>(null)
    val picked: StateFlow<String?> = _picked

    /** Attach the app's settings and restore the picked time zone. */
    fun bind(settings: Settings) {
        this.settings = settings
        // A blank stored id counts as no pick, so [picked] stays null instead of holding an empty
        // zone id.
        _picked.value = settings.getStringOrNull(KEY)?.takeIf { it.isNotBlank() }
    }

    /** Pick an explicit time zone. Persisted on-device. */
    fun pick(id: String) {
        _picked.value = id
        // Before [bind] runs, settings is null: the pick updates [picked] for this session only
        // and is not saved.
        settings?.putString(KEY, id)
    }

    /** Clear the explicit pick and its persisted value. */
    fun followPhone() {
        _picked.value = null
        settings?.remove(KEY)
    }
}
