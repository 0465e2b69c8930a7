package com.torrerio.shared.i18n

import com.russhwolf.settings.Settings
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

/**
 * In-house reactive string table, no third-party framework. UI reads
 * `Strings.t("keySlug")`; switching the language flips [lang], which `t()` reads.
 *
 * Two user choices live here: the UI **language** and whether the language
 * **follows the system**. The explicit language is persisted as a plain string
 * through the app's multiplatform `Settings`.
 *
 * `en` is the canonical fallback table — every key used in a screen MUST have an
 * English entry. Other languages fall back to `en` for any missing key.
 */
object Strings {
    private const val KEY = "torrerio.lang"
    private var settings: Settings? = null

    private val _lang = MutableStateFlow(Lang.EN)
    val lang: StateFlow<Lang> = _lang

    private val _followSystem = MutableStateFlow(true)
    val followSystem: StateFlow<Boolean> = _followSystem

    /**
     * Every Lang entry gets a table up front, so the getValue calls below never throw, even for a
     * language with nothing registered.
     */
    private val tables: Map<Lang, MutableMap<String, String>> =
        Lang.entries.associateWith { mutableMapOf<String, String>() }

    /** Register the English + Chinese tables. */
    fun register(en: Map<String, String>, zh: Map<String, String>) {
        // putAll overwrites, so when two lanes register the same key for one language, the later
        // call wins.
        tables.getValue(Lang.EN).putAll(en)
        tables.getValue(Lang.ZH).putAll(zh)
    }

    /** Register a table for any language. */
    fun register(lang: Lang, entries: Map<String, String>) {
        tables.getValue(lang).putAll(entries)
    }

    /**
     * Attach the app's settings and restore the saved state. If the user had chosen an
     * explicit language we apply it; otherwise we follow the system, using [systemTag]
     * (e.g. `"en-US"`).
     */
    fun bind(settings: Settings, systemTag: String = "en") {
        this.settings = settings
        val saved = settings.getStringOrNull(KEY)
        // Only codes in [OFFERED] are honoured. A saved "ja" matches nothing, so the app follows
        // the system, and the stale key stays stored until setLang or followSystem replaces or
        // removes it.
        val explicit = saved?.let { s -> OFFERED.firstOrNull { it.code == s } }
        // follow-system is on exactly when no offered language was restored; [refreshSystem]
        // relies on this flag.
        _followSystem.value = explicit == null
        _lang.value = explicit ?: fromTag(systemTag)
    }

    /** Re-resolve the language from the system when following it. */
    fun refreshSystem(systemTag: String) {
        // A no-op after an explicit pick, so a system change never overrides the user's choice.
        if (_followSystem.value) _lang.value = fromTag(systemTag)
    }

    /** Pick an explicit language (turns off follow-system). Persisted on-device. */
    fun setLang(l: Lang) {
        _followSystem.value = false
        _lang.value = l
        // Not persisted when called before [bind].
        settings?.putString(KEY, l.code)
    }

    /** Go back to following the system language. */
    fun followSystem(systemTag: String) {
        _followSystem.value = true
        _lang.value = fromTag(systemTag)
        // With the key removed, the next [bind] also resolves to follow-system.
        settings?.remove(KEY)
    }

    /** Quick English↔Chinese flip. */
    fun toggle() = setLang(if (_lang.value == Lang.ZH) Lang.EN else Lang.ZH)

    /**
     * The languages actually offered in the language picker: English plus
     * Simplified + Traditional Chinese (a subset of [Lang]). A persisted code
     * that's not in this list resolves as "follow system" — see [bind].
     */
    val OFFERED = listOf(Lang.EN, Lang.ZH, Lang.ZH_TW)

    /** Languages to show in the language picker. */
    fun languages(): List<Lang> = OFFERED

    /**
     * Map a BCP-47-ish tag (`"zh-Hant"`, `"zh-TW"`, `"zh-CN"`, `"en-US"`, …) to the
     * right [Lang]. Traditional Chinese is matched by the `hant` script subtag or via
     * the Taiwan/Hong Kong/Macau region, so any other Chinese tag → Simplified. Only
     * EN / ZH / ZH-TW are resolved — other languages fall back to English.
     */
    fun fromTag(tag: String): Lang {
        // "zh_Hant_TW" becomes ["zh","hant","tw"] → ZH_TW. "zh-CN" → ZH. "ja-JP" → EN. split
        // always yields at least one element, so first() is safe even for "" (→ EN).
        val t = tag.lowercase().replace('_', '-').split('-')
        return when (t.first()) {
            "zh" -> if (t.any { it == "hant" || it == "tw" || it == "hk" || it == "mo" })
                Lang.ZH_TW else Lang.ZH
            else -> Lang.EN
        }
    }

    /**
     * The current string for [key] from the active language's table, falling back to
     * English, and to [key] itself when no table has it.
     */
    fun t(key: String): String {
        val cur = _lang.value
        tables.getValue(cur)[key]?.let { return it }
        // Traditional Chinese falls back to Simplified next so a missing zh-TW key
        // still renders Chinese rather than English.
        if (cur == Lang.ZH_TW) tables.getValue(Lang.ZH)[key]?.let { return it }
        // A key missing everywhere renders as its own slug, so a typo shows up on screen rather
        // than as blank text.
        return tables.getValue(Lang.EN)[key] ?: key
    }
}
