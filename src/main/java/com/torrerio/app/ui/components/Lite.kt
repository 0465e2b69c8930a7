package com.torrerio.app.ui.components

import androidx.compose.ui.graphics.Color
import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.content.Intent
import android.icu.text.TimeZoneFormat
import android.icu.text.Transliterator
import android.icu.util.TimeZone
import android.icu.util.ULocale
import android.net.Uri
import android.os.Build
import android.text.format.DateFormat
import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.fadeIn
import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.Spacer
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.statusBarsPadding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.wrapContentWidth
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.filled.ArrowBackIosNew
import androidx.compose.material.icons.filled.Person
import androidx.compose.material.icons.outlined.Call
import androidx.compose.material.icons.outlined.Public
import androidx.compose.material.icons.outlined.Search
import androidx.compose.material.icons.outlined.Settings
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.Icon
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.ProvidableCompositionLocal
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.shadow
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.layout.layout
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.text.PlatformTextStyle
import androidx.compose.ui.text.TextStyle
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.LineHeightStyle
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextOverflow
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.torrerio.app.calling.CallActivity
import com.torrerio.app.calling.CallEngine
import com.torrerio.app.ui.tr
import com.torrerio.shared.i18n.AppTimeZone
import com.torrerio.shared.i18n.Lang
import com.torrerio.shared.i18n.Strings
import com.torrerio.shared.repository.LineRepository
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.OffsetDateTime
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.util.Locale
import java.util.concurrent.ConcurrentHashMap
import kotlinx.coroutines.delay
import org.koin.java.KoinJavaComponent

/**
 * Fixed light color tokens for the lite screens.
 */
object Lite {
    val Bg = Color(0xFFFFFFFF)
    val GroupBg = Color(0xFFF5F6F8)
    val Ink = Color(0xFF0B1220)
    val Label = Color(0xFF5B6475)
    val Muted = Color(0xFF6B7280)
    val Hairline = Color(0xFFEEF0F3)
    val Field = Color(0xFFF2F4F7)
    /**
     * Aliases read their source when the object initializes, so they must stay declared below it.
     * Changing Field also changes IconBtn.
     */
    val IconBtn = Field               // same value as Field
    val IconInk = Color(0xFF3A4252)
    val Blue = Color(0xFF1557F0)
    val BlueSoft = Color(0xFFEAF0FE)
    val Green = Color(0xFF12A150)
    val CallGreen = Green              // same value as Green
    val GreenSoft = Color(0xFFE7F6EE)
    val GreenInk = Color(0xFF0E7A3E)
    val Red = Color(0xFFD93036)
    val TabOff = Muted                 // same value as Muted
    val AvatarBg = Color(0xFFEEF0F4)
    val Chevron = Color(0xFFA0A7B4)
    val Orange = Color(0xFFD97706)
    val OrangeInk = Color(0xFFB45309)
    val RedSoft = Color(0xFFFDECEC)

    // Lower-case spellings the screens read; declared below their sources (see above), with their
    // own JVM getter names, which would otherwise clash with the capitalised ones.
    @get:JvmName("bg") val bg = Bg
    @get:JvmName("groupBg") val groupBg = GroupBg
    @get:JvmName("ink") val ink = Ink
    @get:JvmName("label") val label = Label
    @get:JvmName("muted") val muted = Muted
    @get:JvmName("hairline") val hairline = Hairline
    @get:JvmName("field") val field = Field
    @get:JvmName("iconBtn") val iconBtn = IconBtn
    @get:JvmName("iconInk") val iconInk = IconInk
    @get:JvmName("blue") val blue = Blue
    @get:JvmName("blueSoft") val blueSoft = BlueSoft
    @get:JvmName("green") val green = Green
    @get:JvmName("callGreen") val callGreen = CallGreen
    @get:JvmName("greenSoft") val greenSoft = GreenSoft
    @get:JvmName("greenInk") val greenInk = GreenInk
    @get:JvmName("red") val red = Red
    @get:JvmName("avatarBg") val avatarBg = AvatarBg
    @get:JvmName("chevron") val chevron = Chevron
    @get:JvmName("orange") val orange = Orange
}

/**
 * Lite UI: shared components, modifiers and formatters.
 *
 * Colour tokens come from [Lite]. Text sizes are fixed in sp.
 */

// region Constants

/** Emergency numbers: handed to the system dialer, never placed by the app. */
private val EMERGENCY = setOf("911", "933", "112")

// endregion

// region Modifiers

/** Soft page canvas: a faint blue mist fading into white. */
fun Modifier.pageBg(): Modifier = this.background(
    Brush.verticalGradient(
        0f to Color(0xFFEAF1FF),
        0.4f to Color.White,
        1f to Color.White,
    ),
)

/** The card surface in one place: soft shadow, white, 18dp radius by default. */
fun Modifier.liteCard(radius: Dp = 18.dp): Modifier = shadow(
    elevation = 8.dp,
    shape = RoundedCornerShape(radius),
    ambientColor = Color(0x1A0B1220),
    spotColor = Color(0x1F1557F0),
).clip(RoundedCornerShape(radius)).background(Color.White)

/** Two-stop linear gradient from [top] to [bottom]. */
fun gradientOf(top: Color, bottom: Color): Brush =
    Brush.linearGradient(listOf(top, bottom))

/**
 * Content column: centred and capped at [max] so dense rows/lists don't
 * stretch edge-to-edge on wide screens. Full width below the cap.
 */
fun Modifier.readable(max: Dp = 640.dp): Modifier =
    fillMaxWidth().wrapContentWidth(Alignment.CenterHorizontally).widthIn(max = max)
        .fillMaxWidth()

// endregion

// region Shared composables

/** Page header below the status bar: big one-line title + trailing controls. */
@Composable
fun LiteHeader(
    title: String,
    trailing: @Composable RowScope.() -> Unit = {},
) {
    Row(
        Modifier
            .statusBarsPadding()
            .readable()
            .height(72.dp)
            .padding(start = 20.dp, end = 16.dp),
        Arrangement.Start,
        Alignment.CenterVertically,
    ) {
        Text(
            title,
            fontSize = 30.sp,
            fontWeight = FontWeight.Black,
            color = Lite.ink,
            maxLines = 1,
            modifier = Modifier.weight(1f),
        )
        Row(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            verticalAlignment = Alignment.Top,
            content = trailing,
        )
    }
}

/** Small coloured dot + line label. Dot and label are vertically
 *  centred together even when the two sizes differ. */
@Composable
fun MyNumberLine(
    text: String,
    labelSize: Int = 14,
    dotColor: Color = Lite.green,
) {
    Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.Start) {
        Box(
            Modifier
                .size(8.dp)
                .clip(CircleShape)
                .background(dotColor),
        )
        Spacer(Modifier.width(6.dp))
        Text(text = text, fontSize = labelSize.sp, color = Lite.label)
    }
}

/** Circular icon button, 44dp with a 22dp icon by default. */
@Composable
fun RoundIconButton(
    icon: ImageVector,
    desc: String,
    bg: Color = Lite.iconBtn,
    tint: Color = Lite.iconInk,
    size: Dp = 44.dp,
    iconSize: Dp = 22.dp,
    onClick: () -> Unit,
) {
    Box(
        Modifier
            .size(size)
            .clip(CircleShape)
            .background(bg)
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        Icon(icon, desc, Modifier.size(iconSize), tint = tint)
    }
}

/** Transparent 44dp call button with a green phone glyph. */
@Composable
fun CallIconButton(desc: String, onClick: () -> Unit) {
    Box(
        Modifier
            .size(44.dp)
            .clip(CircleShape)
            .clickable(role = Role.Button, onClick = onClick),
        contentAlignment = Alignment.Center,
    ) { Icon(Icons.Outlined.Call, desc, Modifier.size(22.dp), tint = Lite.green) }
}

@Composable
fun GearButton(onClick: () -> Unit) {
    RoundIconButton(Icons.Outlined.Settings, tr("nav_settings"), onClick = onClick)
}

/**
 * Lite search field: 44dp white card, leading search icon and a weighted
 * BasicTextField with a placeholder drawn underneath while the value is empty.
 */
@Composable
fun LiteSearchField(
    value: String,
    onValueChange: (String) -> Unit,
    placeholder: String,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier
            .then(Modifier.fillMaxWidth().height(44.dp))
            .liteCard(14.dp)
            .padding(horizontal = 14.dp),
        Arrangement.Start,
        Alignment.CenterVertically,
    ) {
        Icon(Icons.Outlined.Search, null, Modifier.size(18.dp), tint = Lite.muted)
        Spacer(Modifier.width(8.dp))
        Box(Modifier.weight(1f), contentAlignment = Alignment.TopStart) {
            if (value.isEmpty()) {
                Text(placeholder, fontSize = 15.sp, color = Lite.muted)
            }
            BasicTextField(
                value = value,
                onValueChange = onValueChange,
                singleLine = true,
                textStyle = TextStyle(color = Lite.ink, fontSize = 15.sp),
                modifier = Modifier.fillMaxWidth(),
            )
        }
    }
}

/**
 * Circular avatar showing [text] on a tint chosen from [name]'s hash.
 * "#" renders a person glyph (unnamed contacts).
 */
@Composable
fun LiteAvatar(text: String, size: Dp = 44.dp, name: String = text) {
    val tint = AVATAR_TINTS[Math.floorMod(name.hashCode(), AVATAR_TINTS.size)]
    val (bg, fg) = tint
    Box(
        Modifier
            .size(size)
            .clip(CircleShape)
            .background(bg),
        contentAlignment = Alignment.Center,
    ) {
        if (text == "#") {
            Icon(
                Icons.Filled.Person, null, Modifier.size(size * 0.55f), tint = fg,
            )
        } else {
            Text(
                text,
                fontSize = (size.value * 0.36f).sp,
                fontWeight = FontWeight.SemiBold,
                color = fg,
                maxLines = 1,
                overflow = TextOverflow.Clip,
            )
        }
    }
}

/**
 * Segmented control: the active option is a blue pill with a white label,
 * the others white cards with the label colour. Height 38, corner 19.
 */
@Composable
fun LiteSegmented(
    options: List<String>,
    selected: Int,
    onSelect: (Int) -> Unit,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier.fillMaxWidth(),
        horizontalArrangement = Arrangement.spacedBy(8.dp),
        verticalAlignment = Alignment.Top,
    ) {
        options.forEachIndexed { i, label ->
            val active = i == selected
            val surface = if (active) {
                Modifier.clip(RoundedCornerShape(19.dp)).background(Lite.blue)
            } else {
                Modifier.liteCard(19.dp)
            }
            Box(
                Modifier
                    .then(Modifier.height(38.dp))
                    .then(surface)
                    .clickable { onSelect(i) }
                    .padding(horizontal = 20.dp),
                contentAlignment = Alignment.Center,
            ) {
                Text(
                    label,
                    fontSize = 15.sp,
                    fontWeight = FontWeight.Bold,
                    color = if (active) Color.White else Lite.label,
                )
            }
        }
    }
}

/** Centered empty / info placeholder; never silently blank. */
@Composable
fun LiteEmpty(title: String, subtitle: String? = null) {
    Column(
        Modifier
            .fillMaxWidth()
            .padding(horizontal = 32.dp, vertical = 72.dp),
        verticalArrangement = Arrangement.Top,
        horizontalAlignment = Alignment.CenterHorizontally,
    ) {
        Text(title, fontSize = 16.sp, fontWeight = FontWeight.SemiBold, color = Lite.ink)
        if (subtitle != null) {
            Spacer(Modifier.height(6.dp))
            Text(subtitle, fontSize = 15.sp, textAlign = TextAlign.Center, color = Lite.muted)
        }
    }
}

/**
 * Loading placeholder: nothing at first, then after 700 ms a centred spinner
 * fades in, so fast loads never flash it.
 */
@Composable
fun LiteLoading(modifier: Modifier = Modifier) {
    var show by remember { mutableStateOf(false) }
    LaunchedEffect(Unit) {
        delay(700)
        show = true
    }
    Box(modifier.fillMaxSize(), contentAlignment = Alignment.Center) {
        AnimatedVisibility(visible = show, enter = fadeIn()) {
            Box(
                Modifier
                    .size(44.dp)
                    .shadow(10.dp, CircleShape)
                    .clip(CircleShape)
                    .background(Color.White),
                contentAlignment = Alignment.Center,
            ) { CircularProgressIndicator(Modifier.size(24.dp), strokeWidth = 2.6.dp) }
        }
    }
}

/** 1dp hairline divider in the Lite token. */
@Composable
fun Hairline(modifier: Modifier = Modifier) =
    Box(
        modifier
            .then(Modifier.fillMaxWidth().height(1.dp))
            .background(Lite.hairline)
    )

/**
 * The count badge: red pill with white bold digits, capped at "99+". The
 * line height is the font size trimmed to the glyphs so the digits sit
 * centred; the pill is never narrower than it is tall and widens with longer text.
 *
 * [ring] paints a 1.5dp rim outside the pill, in the colour of the surface
 * it sits on.
 */
@Composable
fun CountBadge(
    count: Int,
    modifier: Modifier = Modifier,
    height: Dp = 18.dp,
    fontSize: Int = 11,
    ring: Color? = null,
) {
    val shape = RoundedCornerShape(50)
    Box(
        modifier
            .let {
                if (ring != null) it.clip(shape).background(ring).padding(1.5.dp) else it
            }
            .clip(shape)
            .background(Lite.red)
            // width never below the measured height; content centred horizontally
            .layout { measurable, constraints ->
                val p = measurable.measure(constraints.copy(minWidth = 0))
                val width = maxOf(p.width, p.height)
                layout(width, p.height) { p.place((width - p.width) / 2, 0) }
            }
            .heightIn(min = height)
            .padding(horizontal = height * 0.28f),
        Alignment.Center,
    ) {
        Text(
            text = if (count > 99) "99+" else count.toString(),
            color = Color.White,
            style = TextStyle(
                fontSize = fontSize.sp,
                fontWeight = FontWeight.Bold,
                lineHeight = fontSize.sp,
                platformStyle = PlatformTextStyle(includeFontPadding = false),
                lineHeightStyle = LineHeightStyle(
                    alignment = LineHeightStyle.Alignment.Center,
                    trim = LineHeightStyle.Trim.Both,
                ),
            ),
            softWrap = false,
            maxLines = 1,
        )
    }
}

// endregion

// region Formatting and helpers

private val AVATAR_TINTS: List<Pair<Color, Color>> = listOf(
    Color(0xFFEAF0FE) to Color(0xFF1557F0),
    Color(0xFFFFF1E6) to Color(0xFFB45309),
    Color(0xFFE7F6EE) to Color(0xFF0E7A3E),
    Color(0xFFF3EEFE) to Color(0xFF6D28D9),
    Color(0xFFFDECF3) to Color(0xFFBE185D),
    Color(0xFFE6F6F8) to Color(0xFF0E7490),
)

/** Initial for an avatar; returns "#" for nameless/number-only contacts. */
fun avatarText(name: String, number: String): String {
    val t = name.trim()
    if (t.isEmpty() || t == number) return "#"
    val c = t.first()
    return if (c.isDigit() || c == '+' || c == '(') "#" else t.take(1).uppercase()
}

/**
 * Dedup key for one number: its last up-to-10 digits, so "+1555…", "1555…",
 * "(555) …" and "555-…" share a key while short numbers stay distinct.
 */
fun numberKey(raw: String): String = raw.filter(Char::isDigit).takeLast(10)

/** Sort key for a row title: CJK to pinyin, Latin diacritics folded to ASCII,
 *  lower-cased and trimmed. Memoized. */
private val hanLatin: Transliterator? by lazy {
    runCatching { Transliterator.getInstance("Han-Latin; Latin-ASCII") }.getOrNull()
}
private val latinCache = ConcurrentHashMap<String, String>()

fun latinKey(name: String): String = latinCache[name] ?: (hanLatin?.transliterate(name) ?: name)
    .lowercase().trim().let { latinCache.putIfAbsent(name, it) ?: it }

/**
 * The row's [latinKey] as an A–Z bucket, so a contact is filed under the
 * letter it sorts by (accents fold to their base letter: José under J).
 * Anything not starting with a Latin letter lands in the "#" bucket.
 */
fun indexLetter(name: String): String {
    val c = latinKey(name).firstOrNull()?.uppercaseChar()
    return if (c in 'A'..'Z') c.toString() else "#"
}

/**
 * Parses a server timestamp: ISO instant, then offset date-time, then a local
 * date-time (first 19 chars) in the system zone; null if none fits.
 */
fun parseInstant(raw: String): Instant? =
    runCatching { Instant.parse(raw) }.getOrNull()
        ?: runCatching { OffsetDateTime.parse(raw).toInstant() }.getOrNull()
        ?: runCatching {
            LocalDateTime.parse(raw.take(19)).atZone(ZoneId.systemDefault()).toInstant()
        }.getOrNull()

/** Clock time today, "Yesterday", weekday within a week, else a date. */
fun friendlyTime(raw: String): String {
    val inst = parseInstant(raw) ?: return raw.take(10)
    val zone = appZone()
    val zdt = inst.atZone(zone)
    val today = LocalDate.now(zone)
    val date = zdt.toLocalDate()
    val l = Strings.lang.value
    val loc = l.locale()
    return when {
        date == today -> zdt.format(
            DateTimeFormatter.ofPattern(
                when (l) {
                    Lang.ZH, Lang.ZH_TW, Lang.EN -> "HH:mm"
                    else -> bestPattern(loc, "Hm")
                },
                loc,
            ),
        )
        date == today.minusDays(1) -> Strings.t("lite_yesterday")
        date.isAfter(today.minusDays(7)) ->
            date.dayOfWeek.getDisplayName(java.time.format.TextStyle.FULL, loc)
        else -> date.format(
            DateTimeFormatter.ofPattern(
                when (l) {
                    Lang.ZH, Lang.ZH_TW, Lang.EN -> "MM/dd/yyyy"
                    else -> bestPattern(loc, "")
                },
                loc,
            ),
        )
    }
}

/** Messages day-divider: Today / Yesterday / date, by language, in the app zone. */
fun dayHeader(raw: String): String {
    val inst = parseInstant(raw) ?: return raw.take(10)
    val zone = appZone()
    val msgDate = inst.atZone(zone).toLocalDate()
    val today = LocalDate.now(zone)
    val l = Strings.lang.value
    val loc = l.locale()
    return when {
        msgDate == today -> Strings.t("lite_today")
        msgDate == today.minusDays(1) -> Strings.t("lite_yesterday")
        l == Lang.ZH || l == Lang.ZH_TW ->
            msgDate.format(DateTimeFormatter.ofPattern(if (msgDate.year == today.year) "" else "", loc))
        else -> msgDate.format(DateTimeFormatter.ofPattern(if (msgDate.year == today.year) "" else "EEE, MMM d, yyyy", Locale.US))
    }
}

/** Call/SMS card timestamp in the app zone and language. */
fun cardWhen(raw: String): String {
    val i = parseInstant(raw) ?: return raw.take(16)
    return cardWhenAt(
        i,
        appZone(),
        Instant.now(),
        Strings.lang.value.locale(),
        Strings.t("lite_today"),
        Strings.t("lite_yesterday"),
    )
}

fun Lang.locale(): Locale = Locale.forLanguageTag(tag)

/** The best localized date/time pattern for [skeleton] in [locale]. */
fun bestPattern(locale: Locale, skeleton: String): String =
    DateFormat.getBestDateTimePattern(locale, skeleton)

/** The zone all app content is anchored to: the user's pick, else the phone clock. */
fun appZone(): ZoneId {
    AppTimeZone.picked.value?.let { id ->
        runCatching { ZoneId.of(id) }.getOrNull()?.let { return it }
    }
    return ZoneId.systemDefault()
}

fun clockIn(zone: ZoneId, instant: Instant): String {
    val l = Strings.lang.value
    val p = when (l) {
        Lang.ZH, Lang.ZH_TW, Lang.EN -> "HH:mm"
        else -> bestPattern(l.locale(), "Hm")
    }
    return instant.atZone(zone).format(DateTimeFormatter.ofPattern(p, l.locale()))
}

/** Clock time for a call/message card, or "" when unparseable. */
fun clockTime(raw: String): String =
    parseInstant(raw)?.let { clockIn(appZone(), it) } ?: ""

/**
 * A zone's generic location name in the app's language (ICU), else the short
 * English display name. Mainland-China zones in Chinese get a fixed name.
 * Memoized per zone and language.
 */
private val zoneNames = ConcurrentHashMap<String, String>()
fun zoneName(zone: ZoneId = appZone(), at: Instant = Instant.now()): String {
    val l = Strings.lang.value
    val key = zone.id + "|" + l.tag
    zoneNames[key]?.let { return it }
    val name = if (l == Lang.ZH && zone.id in CHINA_ZONES) ""
    else runCatching {
        TimeZoneFormat.getInstance(ULocale.forLocale(l.locale())).format(
            TimeZoneFormat.Style.GENERIC_LOCATION,
            TimeZone.getTimeZone(zone.id),
            at.toEpochMilli(),
        )
    }.getOrNull()?.takeUnless { it.isBlank() }
        ?: java.util.TimeZone.getTimeZone(zone.id).getDisplayName(false, java.util.TimeZone.SHORT, Locale.US)
    return zoneNames.putIfAbsent(key, name) ?: name
}
private val CHINA_ZONES = setOf("Asia/Shanghai", "Asia/Chongqing", "Asia/Chungking", "Asia/Harbin", "")

/** The zone name plus a mark telling whether it is the phone's zone or a picked one. */
fun zoneLabel(at: Instant = Instant.now()): String =
    zoneName(appZone(), at) + Strings.t(
        if (AppTimeZone.picked.value == null) "tz_mark_phone" else "tz_mark_set"
    )

/** Message-bubble timestamp in the app's language and zone, followed by the zone label. */
fun messageWhen(raw: String): String {
    val inst = parseInstant(raw) ?: return raw.take(16)
    val z = inst.atZone(appZone())
    val l = Strings.lang.value
    val loc = l.locale()
    return z.format(DateTimeFormatter.ofPattern(bubblePattern(l.code) { bestPattern(loc, it) }, loc)) +
        "" + zoneLabel(inst)
}

/** Opens the time-zone picker; provided by the host, a no-op by default. */
val LocalOpenTimeZone: ProvidableCompositionLocal<() -> Unit> = staticCompositionLocalOf { {} }

/**
 * One quiet line naming the zone times are shown in, with a "change" link.
 * Tapping opens the picker.
 */
@Composable
fun ZoneNote(modifier: Modifier = Modifier) {
    val openZone = LocalOpenTimeZone.current
    // read so the note recomposes when the picked zone changes
    AppTimeZone.picked.collectAsState().value
    Row(
        modifier.fillMaxWidth()
            .clip(RoundedCornerShape(10.dp))
            .clickable(onClick = openZone)
            .padding(horizontal = 6.dp, vertical = 4.dp),
        Arrangement.Start,
        Alignment.CenterVertically,
    ) {
        Icon(Icons.Outlined.Public, null, Modifier.size(15.dp), tint = Lite.muted)
        Spacer(Modifier.width(6.dp))
        Text(zoneLabel(), Modifier.weight(1f), fontSize = 13.sp, color = Lite.muted,
            overflow = TextOverflow.Ellipsis, maxLines = 1)
        Text(tr("tz_change"), fontSize = 13.sp, fontWeight = FontWeight.Medium, color = Lite.blue,
            modifier = Modifier.padding(start = 10.dp))
    }
}

fun durationText(sec: Int): String {
    val m = sec / 60
    val s = sec % 60
    return if (m == 0) Strings.t("lite_dur_s").replace("{s}", "$s")
    else Strings.t("lite_dur_ms").replace("{m}", "$m").replace("{s}", "$s".padStart(2, '0'))
}

/** "(555) 123-4567" for 10-digit numbers (or 11 with a leading 1); anything else trimmed as-is. */
fun prettyNumber(raw: String): String {
    val d = raw.filter(Char::isDigit).let { if (it.length == 11 && it.startsWith("1")) it.drop(1) else it }
    if (d.length != 10) return raw.trim()
    return "(${d.substring(0, 3)}) ${d.substring(3, 6)}-${d.substring(6)}"
}

/**
 * Normalises typed input to the number that is dialled: a leading "+" keeps
 * its digits, 10 digits get "+1", 11 digits with a leading 1 get "+"; anything
 * else keeps only digits, `*` and `#`.
 */
fun dialString(input: String): String {
    val digits = input.filter(Char::isDigit)
    return when {
        // leading "+": international, digits back-to-back
        input.trim().startsWith("+") && digits.isNotEmpty() -> "+$digits"
        // bare 10-digit number: assumed North American
        digits.length == 10 -> "+1$digits"
        // 11 digits leading 1 → +1…
        digits.length == 11 && digits.startsWith("1") -> "+$digits"
        // short numbers / `*`/`#` codes → kept verbatim
        else -> input.filter { it.isDigit() || it == '*' || it == '#' }
    }
}

/**
 * Display-only grouping for a number being dialled: "+1 (555) 123-4567",
 * "1 555-1234", "555-1234"; inputs that don't fit are returned as typed.
 */
fun formatDialed(raw: String): String {
    if (raw.isEmpty() || raw.any { it == '*' || it == '#' }) return raw // extensions / USSD
    val hadPlus = raw.startsWith("+")
    var d = raw.filter(Char::isDigit)
    // strip the country leader we add back: "+1…" only, or any bare "1…" longer than one digit
    val lead = when {
        hadPlus -> if (d.startsWith("1")) { d = d.drop(1); "+1 " } else return raw
        d.length > 1 && d.startsWith("1") -> { d = d.drop(1); "1 " }
        else -> ""
    }
    if (d.length > 10) return raw                     // more than 10 digits: verbatim
    d = when {
        d.length <= 3 -> d                            // up to 3 digits: ungrouped
        d.length <= 7 -> "${d.take(3)}-${d.drop(3)}"  // "555-1234" style
        else -> "(${d.take(3)}) ${d.substring(3,6)}-${d.drop(6)}" // (555) 123-4567
    }
    return (lead + d).trim()
}

fun fullTime(raw: String): String {
    val inst = parseInstant(raw) ?: return raw.take(16)
    val zone = appZone()
    val z = inst.atZone(zone)
    val l = Strings.lang.value
    val sameYear = z.year == LocalDate.now(zone).year
    val pattern = when (l) {
        Lang.ZH, Lang.ZH_TW -> if (sameYear) "" else "yyyy年M月d日 HH:mm"
        Lang.EN -> if (sameYear) "MMM d, HH:mm" else "MMM d, yyyy, HH:mm"
        else -> bestPattern(l.locale(), if (sameYear) "" else "")
    }
    return z.format(DateTimeFormatter.ofPattern(pattern, l.locale()))
}

fun copyNumber(ctx: Context, number: String) {
    (ctx.getSystemService(Context.CLIPBOARD_SERVICE) as ClipboardManager)
        .setPrimaryClip(ClipData.newPlainText("phone", number))
    // Android 13+ shows its own clipboard confirmation
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.TIRAMISU) {
        PaxToast.show(ctx, Strings.t("lite_copied"))
    }
}

/**
 * Starts a call to [number]: emergency numbers go to the system dialer, a
 * blocked line shows its notice, several lines open the line chooser, and
 * otherwise the call screen dials directly.
 */
fun callTapped(ctx: Context, number: String, leaseId: String? = null) {
    val dial = dialString(number)
    when {
        dial.isEmpty() -> PaxToast.show(ctx, Strings.t("lite_enter_number"))
        dial.trimStart('+') in EMERGENCY -> { // never placed by the app: system dialer only
            val launched = runCatching {
                ctx.startActivity(
                    Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + dial.trimStart('+')))
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK),
                )
            }.isSuccess
            PaxToast.show(ctx, Strings.t(if (launched) "call_911_dialer" else "call_no_911"), true)
        }
        else -> {
            val engine = KoinJavaComponent.get<CallEngine>(CallEngine::class.java)
            val lines = engine.groupLines.value
            val only = lines.singleOrNull()
            // with several lines the chooser decides; otherwise the single line's block, if any
            val blockedReason = when {
                lines.size > 1 -> null
                only != null -> blockedText(only.state, only.minutesBackAt, true)
                else -> blockedText(engine.lineState.value, engine.minutesBackAt.value, true)
            }
            if (blockedReason != null) {
                Notice.show(blockedReason)
            } else if (lines.size > 1) {
                DialChooser.open(
                    dial, leaseId,
                    lines,
                    KoinJavaComponent.get<LineRepository>(LineRepository::class.java),
                )
            } else {
                CallActivity.dial(ctx, dial, leaseId)
            }
        }
    }
}
// endregion

// region More shared composables

@Composable
fun LiteTopBar(
    onBack: () -> Unit,
    title: String? = null,
    trailing: @Composable RowScope.() -> Unit = {},
) {
    Box(
        Modifier
            .statusBarsPadding()
            .readable()
            .height(52.dp),
        contentAlignment = Alignment.TopStart,
    ) {
        Box(
            Modifier
                .align(Alignment.CenterStart)
                .padding(start = 6.dp)
                .size(44.dp)
                .clip(CircleShape)
                .clickable(role = Role.Button, onClick = onBack),
            contentAlignment = Alignment.Center,
        ) {
            Icon(
                Icons.Filled.ArrowBackIosNew,
                tr("lite_back"),
                Modifier.size(20.dp),
                tint = Lite.ink,
            )
        }
        if (title != null) {
            Text(
                title,
                Modifier.align(Alignment.Center),
                fontSize = 17.sp,
                fontWeight = FontWeight.Bold,
                color = Lite.ink,
            )
        }
        Row(
            Modifier
                .align(Alignment.CenterEnd)
                .padding(end = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
            content = trailing,
        )
    }
}

@Composable
fun LiteActionButton(icon: ImageVector, label: String, bg: Color, tint: Color, onClick: () -> Unit) {
    Column(
        Modifier
            .width(76.dp)
            .clip(RoundedCornerShape(12.dp))
            .clickable(onClick = onClick)
            .padding(vertical = 6.dp),
        Arrangement.spacedBy(6.dp),
        Alignment.CenterHorizontally,
    ) {
        Box(
            Modifier.size(52.dp).clip(CircleShape).background(bg),
            contentAlignment = Alignment.Center,
        ) { Icon(icon, null, Modifier.size(24.dp), tint = tint) }
        Text(label, fontSize = 13.sp, color = Lite.iconInk)
    }
}

fun appVersionName(ctx: Context): String =
    runCatching { ctx.packageManager.getPackageInfo(ctx.packageName, 0).versionName }.getOrNull()
        ?: ""

fun appVersionCode(ctx: Context): Long =
    runCatching {
        val p = ctx.packageManager.getPackageInfo(ctx.packageName, 0)
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) p.longVersionCode else @Suppress("DEPRECATION") p.versionCode.toLong()
    }.getOrNull() ?: 0L

// endregion
