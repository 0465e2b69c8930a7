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
        val byZone = unpack("Africa/Abidjan:225|Africa/Accra:233|Africa/Addis_Ababa:251|Africa/Asmera:291|Africa/Bamako:223|Africa/Bangui:236|Africa/Banjul:220|Africa/Blantyre:265|Africa/Brazzaville:242|Africa/Bujumbura:257|Africa/Cairo:20|Africa/Conakry:224|Africa/Dakar:221|Africa/Dar_es_Salaam:255|Africa/Djibouti:253|Africa/Douala:237|Africa/Freetown:232|Africa/Gaborone:267|Africa/Harare:263|Africa/Johannesburg:27|Africa/Kampala:256|Africa/Khartoum:249|Africa/Kigali:250|Africa/Kinshasa:243|Africa/Lagos:234|Africa/Libreville:241|Africa/Lome:228|Africa/Luanda:244|Africa/Lubumbashi:243|Africa/Lusaka:260|Africa/Malabo:240|Africa/Maputo:258|Africa/Maseru:266|Africa/Mbabane:268|Africa/Mogadishu:252|Africa/Nairobi:211,254|Africa/Ndjamena:235|Africa/Niamey:227|Africa/Nouakchott:222|Africa/Ouagadougou:226|Africa/Porto-Novo:229|Africa/Sao_Tome:239|Africa/Tunis:216|Africa/Windhoek:264|America/Adak:1|America/Anchorage:1|America/Anguilla:1|America/Antigua:1|America/Aruba:297|America/Asuncion:595|America/Barbados:1|America/Belize:501|America/Bogota:57|America/Boise:1|America/Buenos_Aires:54|America/Cancun:52|America/Caracas:58|America/Cayenne:594|America/Cayman:1|America/Chicago:1,505|America/Ciudad_Juarez:52|America/Costa_Rica:506|America/Curacao:599|America/Denver:1|America/Dominica:1|America/Edmonton:1|America/El_Salvador:503|America/Fort_Nelson:1|America/Godthab:299|America/Grand_Turk:1|America/Grenada:1|America/Guadeloupe:590|America/Guatemala:502|America/Guayaquil:593|America/Guyana:592|America/Halifax:1|America/Havana:53|America/Jamaica:1|America/Juneau:1|America/Kralendijk:599|America/La_Paz:591|America/Lima:51|America/Los_Angeles:1|America/Lower_Princes:1|America/Manaus:55|America/Martinique:596|America/Matamoros:52|America/Mazatlan:52|America/Mexico_City:52|America/Miquelon:508|America/Montevideo:598|America/Montserrat:1|America/Nassau:1|America/New_York:1,52|America/Noronha:55|America/North_Dakota/Center:1|America/Ojinaga:52|America/Panama:507|America/Paramaribo:597|America/Phoenix:1|America/Port-au-Prince:509|America/Port_of_Spain:1|America/Puerto_Rico:1|America/Regina:1|America/Rio_Branco:55|America/Santiago:56|America/Santo_Domingo:1|America/Sao_Paulo:55|America/Scoresbysund:299|America/St_Johns:1|America/St_Kitts:1|America/St_Lucia:1|America/St_Thomas:1|America/St_Vincent:1|America/Tegucigalpa:504|America/Thule:299|America/Tijuana:52|America/Toronto:1|America/Tortola:1|America/Vancouver:1|America/Winnipeg:1|Arctic/Longyearbyen:47|Asia/Aden:967|Asia/Almaty:7|Asia/Amman:962|Asia/Anadyr:7|Asia/Aqtobe:7|Asia/Ashgabat:993|Asia/Baghdad:964|Asia/Bahrain:973|Asia/Baku:994|Asia/Bangkok:66|Asia/Beirut:961|Asia/Bishkek:996|Asia/Brunei:673|Asia/Calcutta:91|Asia/Choibalsan:976|Asia/Colombo:94|Asia/Damascus:963|Asia/Dhaka:880|Asia/Dili:670|Asia/Dubai:971|Asia/Dushanbe:992|Asia/Ho_Chi_Minh:84|Asia/Hong_Kong:852|Asia/Hovd:976|Asia/Irkutsk:7|Asia/Jakarta:62|Asia/Jayapura:62|Asia/Jerusalem:972|Asia/Kabul:93|Asia/Kamchatka:7|Asia/Karachi:92|Asia/Katmandu:977|Asia/Krasnoyarsk:7|Asia/Kuching:60|Asia/Kuwait:965|Asia/Magadan:7|Asia/Makassar:62|Asia/Manila:63|Asia/Muscat:968|Asia/Nicosia:357|Asia/Novosibirsk:7|Asia/Omsk:7|Asia/Phnom_Penh:855|Asia/Qatar:974|Asia/Rangoon:95|Asia/Riyadh:966|Asia/Sakhalin:7|Asia/Seoul:82,850|Asia/Shanghai:853,86|Asia/Singapore:65|Asia/Taipei:886|Asia/Tashkent:998|Asia/Tbilisi:995|Asia/Tehran:98|Asia/Thimphu:975|Asia/Tokyo:81|Asia/Ulaanbaatar:976|Asia/Vientiane:856|Asia/Vladivostok:7|Asia/Yakutsk:7|Asia/Yekaterinburg:7|Asia/Yerevan:374|Atlantic/Azores:351|Atlantic/Bermuda:1|Atlantic/Canary:212,34|Atlantic/Cape_Verde:238|Atlantic/Faeroe:298|Atlantic/Reykjavik:231,245,354|Atlantic/St_Helena:247,290|Atlantic/Stanley:500|Australia/Adelaide:61|Australia/Brisbane:61|Australia/Eucla:61|Australia/Lord_Howe:61|Australia/Perth:61|Australia/Sydney:61|Europe/Amsterdam:31|Europe/Andorra:376|Europe/Athens:30|Europe/Belgrade:381,383|Europe/Berlin:49|Europe/Bratislava:421|Europe/Brussels:32|Europe/Bucharest:218,370,371,372,40,7,970|Europe/Budapest:36|Europe/Chisinau:373|Europe/Copenhagen:45|Europe/Gibraltar:350|Europe/Guernsey:353,44|Europe/Helsinki:358|Europe/Isle_of_Man:353,44|Europe/Istanbul:90|Europe/Jersey:44|Europe/Kyiv:380|Europe/Lisbon:351|Europe/Ljubljana:386|Europe/London:353,44|Europe/Luxembourg:352|Europe/Madrid:34|Europe/Malta:356|Europe/Mariehamn:358|Europe/Monaco:377|Europe/Moscow:375,7|Europe/Oslo:47|Europe/Paris:213,33|Europe/Podgorica:382|Europe/Prague:420|Europe/Rome:39|Europe/Samara:7|Europe/San_Marino:378|Europe/Sarajevo:387|Europe/Skopje:389|Europe/Sofia:359|Europe/Stockholm:46|Europe/Tirane:355|Europe/Vaduz:423|Europe/Vatican:39|Europe/Vienna:43|Europe/Warsaw:48|Europe/Zagreb:385|Europe/Zurich:41|Indian/Antananarivo:261|Indian/Chagos:246|Indian/Christmas:61|Indian/Cocos:61|Indian/Comoro:269|Indian/Mahe:248|Indian/Maldives:960|Indian/Mauritius:230|Indian/Mayotte:262|Indian/Reunion:262|Pacific/Apia:685|Pacific/Auckland:64|Pacific/Chatham:64|Pacific/Efate:678|Pacific/Enderbury:686|Pacific/Fakaofo:690|Pacific/Fiji:679|Pacific/Funafuti:688|Pacific/Galapagos:593|Pacific/Gambier:689|Pacific/Guadalcanal:677|Pacific/Guam:1|Pacific/Honolulu:1|Pacific/Kiritimati:686|Pacific/Kosrae:691|Pacific/Majuro:692|Pacific/Marquesas:689|Pacific/Nauru:674|Pacific/Niue:683|Pacific/Norfolk:672|Pacific/Noumea:687|Pacific/Pago_Pago:1|Pacific/Palau:680|Pacific/Ponape:691|Pacific/Port_Moresby:675|Pacific/Rarotonga:682|Pacific/Saipan:1|Pacific/Tahiti:689|Pacific/Tarawa:686|Pacific/Tongatapu:676|Pacific/Truk:691|Pacific/Wallis:681")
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
                runCatching { Locale.Builder().setRegion(region).build().getDisplayCountry(locale(lang)) }.getOrNull()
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
        val hindCodes = unpack("America/Adak:907|America/Anchorage:907|America/Anguilla:264|America/Antigua:268|America/Barbados:246|America/Boise:208,775,986|America/Cayman:345|America/Chicago:205,210,214,217,218,219,224,225,228,235,251,254,256,262,270,274,281,308,309,312,314,316,318,319,320,325,327,331,334,337,346,353,361,402,405,409,414,417,423,430,432,447,464,469,479,501,504,507,512,515,531,534,539,557,563,572,573,574,580,601,605,606,608,612,615,618,620,629,630,636,641,651,659,660,662,682,689,701,708,712,713,715,726,730,731,737,763,769,773,779,785,806,812,815,816,817,830,832,847,850,870,872,901,903,906,913,918,920,931,936,938,940,945,952,956,972,975,979,985|America/Denver:208,303,307,308,385,406,435,505,541,575,605,620,701,719,720,748,775,785,801,915,928,970,983|America/Dominica:767|America/Edmonton:250,368,403,587,780,825,867|America/Fort_Nelson:867|America/Grand_Turk:649|America/Grenada:473|America/Halifax:418,428,506,709,782,902|America/Jamaica:658,876|America/Juneau:907|America/Los_Angeles:206,208,209,213,253,279,310,323,341,350,360,369,408,415,424,425,442,458,503,509,510,530,541,559,562,564,619,626,628,650,657,661,669,702,707,714,725,738,747,760,775,805,818,820,831,840,858,909,916,925,949,951,971,986|America/Lower_Princes:721|America/Montserrat:664|America/Nassau:242|America/New_York:201,202,203,207,212,215,216,219,220,223,227,229,231,234,239,240,248,252,260,267,269,270,272,276,283,301,302,304,305,313,315,317,321,324,326,329,330,332,336,339,347,351,352,363,364,380,386,401,404,407,410,412,413,419,423,434,440,443,445,448,463,470,472,475,478,484,502,508,513,516,517,518,540,551,561,567,570,571,574,582,585,586,603,606,607,609,610,614,616,617,631,640,645,646,656,667,678,680,681,686,703,704,706,716,717,718,724,727,728,732,734,740,743,754,757,762,765,770,771,772,774,781,786,802,803,804,810,812,813,814,821,826,828,835,838,839,843,845,848,850,854,856,857,859,860,862,863,864,865,878,904,906,908,910,912,914,917,919,929,930,934,937,941,943,947,948,954,959,973,978,980,984,989|America/North_Dakota/Center:605,701|America/Phoenix:480,520,602,623,928|America/Port_of_Spain:868|America/Puerto_Rico:787,879,939|America/Regina:306,639|America/Santo_Domingo:809,829,849|America/St_Johns:709,879|America/St_Kitts:869|America/St_Lucia:758|America/St_Thomas:340|America/St_Vincent:784|America/Toronto:226,249,263,273,289,343,354,365,367,382,416,418,437,438,450,468,514,519,548,579,581,613,647,683,705,742,753,807,819,867,873,905,942|America/Tortola:284|America/Vancouver:236,250,257,604,672,778,867|America/Winnipeg:204,431,474,584,807,867|Atlantic/Bermuda:441|Pacific/Guam:671|Pacific/Honolulu:808,907|Pacific/Pago_Pago:684|Pacific/Saipan:670|" + EXTRA_AREA_CODES)
        val heat = ALIASES.mapKeys { (id, _) -> canonZone(id) }
        val hotIds = popularIds.mapTo(mutableSetOf(), ::canonZone)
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
            val c = display(id, lang, now, id in hotIds) ?: continue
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
            heat[id]?.let { words.addAll(it.split('|')) }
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
            hindCodes[id]?.forEach { nums += it; nums += "1$it"; nums += "+1$it" }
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
