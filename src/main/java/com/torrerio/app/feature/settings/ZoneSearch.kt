package com.torrerio.app.feature.settings

import android.icu.text.TimeZoneFormat
import android.icu.text.TimeZoneNames
import android.icu.util.TimeZone
import android.icu.util.ULocale
import com.torrerio.app.ui.components.latinKey
import com.torrerio.app.ui.components.locale
import com.torrerio.app.ui.components.zoneName
import com.torrerio.shared.i18n.Lang
import java.text.Normalizer
import java.time.Instant
import java.time.ZoneId
import java.util.Locale
import kotlin.math.abs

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

/**
 * Search index for the time zone picker.
 *
 * Each zone is indexed by its shown name, its IANA id and the id's parts, the
 * platform's location and country names in every key locale, extra aliases,
 * English short names, latin keys of Han names, offsets and calling codes.
 */
internal object ZoneSearch {

    /** Language the index was built in. Rebuilt only when this changes. */
    @Volatile
    private var cache: Pair<Lang, List<ZoneChoice>>? = null

    /** Extra search words per zone, `|`-separated. */
    private val ALIASES: Map<String, String> = mapOf(
        "America/Los_Angeles" to "",
        "America/New_York" to "",
        "America/Chicago" to "",
        "America/Denver" to "科罗拉多|科羅拉多|colorado|犹他|猶他|utah|盐湖城|鹽湖城|salt lake city|山地|mountain",
        "America/Phoenix" to "亚利桑那|亞利桑那|arizona|az|凤凰城|鳳凰城",
        "Pacific/Honolulu" to "",
        "America/Anchorage" to "",
        "America/Toronto" to "安大略|ontario|蒙特利尔|蒙特婁|满地可|滿地可|montreal|魁北克|quebec|渥太华|渥太華|ottawa",
        "America/Vancouver" to "卑诗|卑詩|bc|british columbia|列治文|richmond|本拿比|burnaby",
        "America/Edmonton" to "",
        "Asia/Shanghai" to "北京|beijing|中国|中國|大陆|大陸|内地|內地|china|上海|广州|廣州|深圳",
        "Asia/Hong_Kong" to "hk|hong kong",
        "Asia/Taipei" to "",
        "Asia/Macau" to "",
        "Europe/London" to "uk|英国|英國|伦敦|倫敦|britain|england",
        "Australia/Sydney" to "",
        "Australia/Melbourne" to "维多利亚州|維多利亞州|victoria",
        "Asia/Kuala_Lumpur" to "马来西亚|馬來西亞|malaysia|大马|大馬|吉隆坡",
        "Asia/Seoul" to "",
        "Pacific/Auckland" to "",
    )

    /** Locales whose names of places and countries are indexed. */
    private val KEY_LOCALES = listOf(Locale.SIMPLIFIED_CHINESE, Locale.TRADITIONAL_CHINESE, Locale.ENGLISH)

    /** Regions that are never shown as a zone's country. */
    private val NO_COUNTRY = setOf("", "", "", "")

    /** Unpacks `Zone:code,code|Zone:code` into zone → codes, merging repeated zones. */
    private fun unpack(packed: String): Map<String, Set<String>> = packed.split('|')
        .mapNotNull { line ->
            val zone = line.substringBefore(':', "").ifEmpty { return@mapNotNull null }
            canonZone(zone) to line.substringAfter(':').split(',').filter { it.isNotEmpty() }.toSet()
        }
        .groupBy({ it.first }, { it.second })
        .mapValues { it.value.flatten().toSet() }

    private fun regionOf(id: String): String? =
        runCatching { TimeZone.getRegion(id) }.getOrNull()?.takeIf { it.length == 2 }

    /** Region → calling codes, built from each zone's codes with [CODE_COUNTRIES] overriding. */
    private fun callingCodesByCountry(): Map<String, Set<String>> {
        val byZone = unpack(ZONE_CALLING_CODES)
        val byCountry = mutableMapOf<String, MutableSet<String>>()
        for ((zone, codes) in byZone) {
            val region = regionOf(zone) ?: continue
            for (code in codes) byCountry.getOrPut(code) { mutableSetOf() }.add(region)
        }
        for ((code, region) in CODE_COUNTRIES) {
            byCountry[code] = region.split(' ').filter { it.isNotEmpty() }.toMutableSet()
        }
        val byRegion = mutableMapOf<String, MutableSet<String>>()
        for ((code, regions) in byCountry) for (region in regions) byRegion.getOrPut(region) { mutableSetOf() }.add(code)
        return byRegion
    }

    /**
     * A card for the zone [id] in [lang], or `null` when the id is unknown. The country
     * is left out when it is hidden, blank or already part of the zone's name.
     */
    fun display(id: String, lang: Lang, now: Instant, popular: Boolean = false): ZoneChoice? {
        val zone = runCatching { ZoneId.of(id) }.getOrNull() ?: return null
        val name = zoneName(zone, now)
        val country = runCatching { TimeZone.getRegion(id) }.getOrNull()
            ?.takeIf { it.length == 2 && it !in NO_COUNTRY }
            ?.let { region ->
                runCatching { Locale.Builder().setRegion(region).build().getDisplayCountry(lang.locale()) }.getOrNull()
            }
            ?.takeIf { !it.isBlank() && !name.contains(it) }
        return ZoneChoice(canonZone(id), zone, name, country, zone.rules.getOffset(now).totalSeconds, popular)
    }

    /**
     * Every canonical location zone as a card in [lang], with its search words and
     * numbers filled in. Built once per language and cached.
     */
    fun all(lang: Lang, popularIds: Collection<String>): List<ZoneChoice> {
        cache?.let { (l, list) -> if (l == lang) return list }
        val now = Instant.now()
        val callingCodes = callingCodesByCountry()
        val areaCodes = unpack(ZONE_AREA_CODES + "|" + EXTRA_AREA_CODES)
        val aliases = ALIASES.mapKeys { (id, _) -> canonZone(id) }
        val popularZoneIds = popularIds.mapTo(mutableSetOf(), ::canonZone)
        val key = KEY_LOCALES.map { ULocale.forLocale(it) }
        val formats = key.map { TimeZoneFormat.getInstance(it) }
        val names = key.map { TimeZoneNames.getInstance(it) }
        // Canonical location zones only; aliases are left out.
        val ids = android.icu.util.TimeZone.getAvailableIDs(
            TimeZone.SystemTimeZoneType.CANONICAL_LOCATION,
            null,
            null,
        )
        val out = ArrayList<ZoneChoice>()
        for (id in ids) {
            val c = display(id, lang, now, id in popularZoneIds) ?: continue
            val tz = android.icu.util.TimeZone.getTimeZone(id)
            val words = linkedSetOf(c.name, id)
            id.split('/').forEach { words.add(it.replace('_', ' ')) } // "Los_Angeles" → "Los Angeles"
            // 地点名 / 同地常用俗称
            for (f in formats) {
                runCatching { f.format(TimeZoneFormat.Style.GENERIC_LOCATION, tz, now.toEpochMilli()) }.getOrNull()?.let(words::add)
            }
            for (n in names) runCatching { n.getExemplarLocationName(id) }.getOrNull()?.let(words::add)
            // The zone's region code and the country's name in every key locale.
            runCatching { TimeZone.getRegion(id) }.getOrNull()?.takeIf { it.length == 2 }?.let { region ->
                words.add(region)
                for (code in KEY_LOCALES) runCatching {
                    java.util.Locale.Builder().setRegion(region).build().getDisplayCountry(code)
                }.getOrNull()?.let(words::add)
            }
            aliases[id]?.let { words.addAll(it.split('|')) }
            // English short names (PST, PDT), skipping the GMT-style fallbacks
            val jz = java.util.TimeZone.getTimeZone(id)
            for (n in listOf(jz.getDisplayName(false, java.util.TimeZone.SHORT, Locale.US), jz.getDisplayName(true, java.util.TimeZone.SHORT, Locale.US))) {
                if (!n.startsWith("GMT")) words.add(n)
            }
            // Han names also get a latin key, spaced and joined
            for (han in words.filter { s -> s.any { Character.UnicodeScript.of(it.code) == Character.UnicodeScript.HAN } }) {
                latinKey(han).let { p -> words.add(p); words.add(p.replace(" ", "")) }
            }
            val nums = mutableSetOf<String>()
            // 偏移数字——当前 + 标准
            for (offset in setOf(c.offset, c.zone.rules.getStandardOffset(now).totalSeconds))
                offsetKeys(offset, words, nums)
            // Country calling codes, bare and with "+"
            regionOf(id)?.let { region -> callingCodes[region]?.forEach { nums += it; nums += "+$it" } }
            // North American area codes, bare, with "1" and with "+1"
            areaCodes[id]?.forEach { nums += it; nums += "1$it"; nums += "+1$it" }
            c.words = words.map(::norm).filter { it.isNotEmpty() }.distinct()
            c.numbers = nums
            out.add(c)
        }
        cache = lang to out
        return out
    }

    /**
     * Match `query` against the index, best first.
     *
     * Every query word must score on the card; the card's rank is the sum of the
     * scores. At most 100 cards are returned.
     */
    fun search(list: List<ZoneChoice>, query: String): List<ZoneChoice> {
        val words = norm(query).split(' ').filter { it.isNotBlank() }
        if (words.isEmpty()) return emptyList()
        return list.mapNotNull { c ->
            var top = 0
            for (w in words) top += c.score(w).takeIf { it != 0 } ?: return@mapNotNull null
            c to top
        }
            // Score first, then popular zones, then offset, then name.
            .sortedWith(
                compareByDescending<Pair<ZoneChoice, Int>> { it.second }
                    .thenByDescending { it.first.popular }
                    .thenBy { it.first.offset }
                    .thenBy { latinKey(it.first.name) },
            )
            .take(100)
            .map { it.first }
    }

    /**
     * Folds a name or query for matching: NFKC, lower case, the minus sign and
     * en/em dashes as a hyphen, trimmed.
     */
    private fun norm(s: String): String =
        Normalizer.normalize(s, Normalizer.Form.NFKC)
            .lowercase()
            .replace('\u2212', '-').replace('\u2013', '-').replace('\u2014', '-')
            .trim()

    /** Offset [seconds] written as `utc+8`, `gmt+08:00`, `+8:00` and the like. */
    private fun offsetKeys(seconds: Int, words: MutableSet<String>, numbers: MutableSet<String>) {
        val sign = if (seconds < 0) "-" else "+"
        val hours = abs(seconds) / 3600
        val minutes = abs(seconds) % 3600 / 60
        val compact = if (minutes == 0) "$hours" else "$hours:" + minutes.toString().padStart(2, '0')
        val padded = hours.toString().padStart(2, '0') + ":" + minutes.toString().padStart(2, '0')
        for (tag in listOf("utc", "gmt")) for (form in listOf(compact, padded, "$hours:" + minutes.toString().padStart(2, '0'))) {
            words.add("$tag$sign$form")
        }
        numbers.addAll(listOf("$sign$compact", compact, "$sign$padded", padded, "$sign$hours:" + minutes.toString().padStart(2, '0'), "$hours:" + minutes.toString().padStart(2, '0')))
        if (seconds == 0) {
            words.addAll(listOf("utc", "gmt"))
            // Zero also matches with a minus sign.
            numbers.add("-0")
        }
    }

    /** Calling code → regions whose codes are set here instead of taken from the zones. */
    private val CODE_COUNTRIES = mapOf(
        "853" to "",
        "212" to "", "213" to "", "353" to "", "218" to "",
        "370" to "", "371" to "", "372" to "EE", "970" to "",
        "375" to "", "850" to "", "505" to "", "211" to "SS",
        "231" to "", "245" to "", "7" to "", "52" to "",
        "383" to "",
    )

    /** Additional area codes appended to the main area code table. */
    private const val EXTRA_AREA_CODES =
        "America/Los_Angeles:279,341,350,357,369,820|America/New_York:329,363,445,582,645,656,680,728,743,826,835,838,948" +
            "|America/Chicago:447,448,464,471,572,726,730,861,945|America/Denver:983|America/Toronto:263,354,382,468,683,742,753|America/Edmonton:368|America/Winnipeg:584|America/Regina:474"
}
