/*
 * Converts network DTOs into the app's domain models and holds shared helpers for that conversion.
 * Each mapper is a pure extension function: it replaces blank notes with null, maps status strings
 * to enums and fills absent fields with fallbacks. Display numbers are built by formatUs. The file
 * also defines named record keys and list serializers for message, call, contact and number DTOs.
 */
package com.torrerio.shared.repository

import com.torrerio.shared.model.CatalogNumber
import com.torrerio.shared.model.Direction
import com.torrerio.shared.model.GroupMember
import com.torrerio.shared.model.LeaseStatus
import com.torrerio.shared.model.Line
import com.torrerio.shared.model.LineGroup
import com.torrerio.shared.model.LineState
import com.torrerio.shared.model.LineUsage
import com.torrerio.shared.model.MemberState
import com.torrerio.shared.model.Message
import com.torrerio.shared.model.NumberOrigin
import com.torrerio.shared.model.PhoneNumber
import com.torrerio.shared.model.SipConfig
import com.torrerio.shared.model.Usage
import com.torrerio.shared.model.User
import com.torrerio.shared.network.CallLogDto
import com.torrerio.shared.network.CatalogDto
import com.torrerio.shared.network.ContactDto
import com.torrerio.shared.network.GroupDto
import com.torrerio.shared.network.LineDto
import com.torrerio.shared.network.MessageDto
import com.torrerio.shared.network.NumberDto
import com.torrerio.shared.network.SipDto
import com.torrerio.shared.network.UsageResponse
import com.torrerio.shared.network.UserDto
import kotlinx.serialization.KSerializer
import kotlinx.serialization.builtins.ListSerializer

private const val REC_CALLS = "calls"
private const val REC_CONTACTS = "contacts"
private const val REC_FEATURES = "features"
private const val REC_LINES = "lines"
private const val REC_NUMBERS = "numbers"
private const val REC_TEXTS = "texts"
private const val REC_USAGE = "usage"

/**
 * Built once from each DTO's generated serializer, so code elsewhere can encode or decode whole
 * lists without rebuilding a serializer each time.
 */
internal val TEXTS_SER: KSerializer<List<MessageDto>> = ListSerializer(MessageDto.serializer())
internal val CALLS_SER: KSerializer<List<CallLogDto>> = ListSerializer(CallLogDto.serializer())
internal val CONTACTS_SER: KSerializer<List<ContactDto>> = ListSerializer(ContactDto.serializer())
internal val NUMBERS_SER: KSerializer<List<NumberDto>> = ListSerializer(NumberDto.serializer())

fun GroupDto.toGroup() = LineGroup(
    gid = gid,
    note = note?.takeIf { it.isNotBlank() },
    members = members.map {
        // Each member gets the same treatment as a line: a display form from formatUs, a blank
        // note turned into null, and its state string mapped by memberState.
        GroupMember(
            it.oid, it.number, formatUs(it.number),
            it.note?.takeIf { n -> n.isNotBlank() },
            memberState(it.state), it.isDefault,
        )
    },
    current = current,
    elsewhere = elsewhere,
    active = status == "active",
)

/**
 * Any string not listed, including "active" or an empty string, falls back to STANDBY.
 */
fun memberState(s: String) = when (s) {
    "suspended" -> MemberState.SUSPENDED
    "expired" -> MemberState.EXPIRED
    "stored" -> MemberState.STORED
    "minutes_out" -> MemberState.MINUTES_OUT
    else -> MemberState.STANDBY
}

fun LineDto.toLine(): Line = Line(
    oid = oid,
    e164 = number,
    display = formatUs(number),
    state = when {
        // The branch order matters. State is checked before status, so state "expired" with status
        // "active" gives EXPIRED. The plan check is only reached when the status is "active", so
        // an active line with no plan shows as STORED.
        state == "expired" -> LineState.EXPIRED
        state == "stored" -> LineState.STORED
        state == "suspended" || status != "active" -> LineState.SUSPENDED
        plan == null -> LineState.STORED
        else -> LineState.ACTIVE
    },
    current = current,
    elsewhere = elsewhere,
    voicemail = features?.voicemail ?: false,
    note = note?.takeIf { it.isNotBlank() },
)

/**
 * The top-level totals and each per-line Usage are built from the same kinds of fields. The inner
 * Usage is filled by position, so its argument order has to match the Usage constructor.
 */
internal fun UsageResponse.toUsage(): Usage = Usage(
    minutesUsed = minutes.used,
    minutesIncluded = minutes.included,
    textsUsed = texts.used,
    textsIncluded = texts.included,
    resetsOn = resetsOn,
    minutesUnlimited = minutes.unlimited,
    textsUnlimited = texts.unlimited,
    lines = lines.map {
        LineUsage(
            it.oid, it.number, formatUs(it.number),
            it.note?.takeIf { n -> n.isNotBlank() },
            Usage(
                it.minutes.used, it.minutes.included, it.texts.used, it.texts.included,
                it.resetsOn, it.minutes.unlimited, it.texts.unlimited,
            ),
        )
    },
)

internal fun UserDto.toDomain() = User(
    id = id,
    email = email,
    firstName = firstName,
    lastName = lastName,
    displayName = if (displayName.isBlank()) "$firstName $lastName".trim() else displayName,
    plan = plan,
    emailVerified = emailVerified,
)

internal fun NumberDto.toDomain() = PhoneNumber(
    leaseId = leaseId ?: "",
    e164 = e164,
    display = displayNumber ?: formatUs(e164),
    areaCode = areaCode ?: e164.drop(2).take(3),
    status = when (status) {
        "leased", "active" -> LeaseStatus.ACTIVE
        "suspended" -> LeaseStatus.SUSPENDED
        "reserved" -> LeaseStatus.RESERVED
        "grace" -> LeaseStatus.GRACE
        "ended" -> LeaseStatus.ENDED
        else -> LeaseStatus.UNKNOWN
    },
    origin = if (origin == "port_in") NumberOrigin.PORT_IN else NumberOrigin.SELECTED,
    plan = plan,
    label = label,
)

internal fun CatalogDto.toDomain() = CatalogNumber(
    e164 = e164,
    display = formatUs(e164),
    areaCode = areaCode ?: e164.drop(2).take(3),
    tier = if (tierName.isBlank()) tier else tierName,
    priceMinor = selectionFee?.minor ?: 0,
    currency = selectionFee?.currency ?: "USD",
)

internal fun MessageDto.toDomain() = Message(
    id = id,
    leaseId = leaseId ?: "",
    direction = if (direction.equals("inbound", true)) Direction.INBOUND else Direction.OUTBOUND,
    fromNumber = fromNumber,
    toNumber = toNumber,
    body = body,
    sentAt = createdAt,
    read = read,
)

internal fun SipDto.toDomain() = SipConfig(domain, wssUrl, username, password, displayName)

/** "+15555550123" -> "(555) 555-0123"; anything that isn't a 10-digit US number passes through. */
fun formatUs(e164: String): String {
    // Only one leading "1" is removed. "+15555550123" becomes "15555550123" and then "5555550123",
    // which has 10 digits and gets formatted. A bare 10-digit string that starts with 1 drops to 9
    // digits and is returned unchanged.
    val digits = e164.filter { it.isDigit() }.removePrefix("1")
    return if (digits.length == 10)
        "(${digits.take(3)}) ${digits.drop(3).take(3)}-${digits.drop(6)}"
    else e164
}
