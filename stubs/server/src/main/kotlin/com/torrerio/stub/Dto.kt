// Stand-in for the app's REST server: the JSON bodies it reads and writes. The JSON names mirror the
// app's DTOs (com.torrerio.shared.network); the stub keeps its own copies so it never depends on the app.
package com.torrerio.stub

import kotlinx.serialization.SerialName
import kotlinx.serialization.Serializable

// ---- requests ----
@Serializable data class LoginReq(val account: String = "", val email: String? = null, val password: String = "", val deviceName: String? = null, val platform: String? = null)
@Serializable data class RegisterReq(val email: String, val password: String, val firstName: String = "", val lastName: String = "", val referralCode: String? = null)
@Serializable data class OidReq(val oid: Long)
@Serializable data class GidReq(val gid: Long)
@Serializable data class PushTokenReq(val token: String, val kind: String? = null, val env: String? = null, val lang: String? = null)
@Serializable data class CountReq(val count: Int)
@Serializable data class E164Req(val e164: String)
@Serializable data class LeaseReq(val leaseId: String)
@Serializable data class ChangeReq(val newPhoneNumber: String? = null, val idempotencyKey: String)
@Serializable data class MarkReadReq(val peer: String, val line: String? = null)
@Serializable data class DeleteReq(val ids: List<String>? = null, val peer: String? = null, val phone: String? = null, val line: String? = null, val upTo: String? = null)
@Serializable data class ForwardReq(val leaseId: String, val enabled: Boolean, val forwardTo: String? = null)
@Serializable data class PlaceCallReq(val from: String, val to: String)
@Serializable data class VoiceSettingsReq(val callMode: String? = null, val vmEnabled: Boolean? = null, val ringSeconds: Int? = null, val greetingType: String? = null, val greetingText: String? = null)
@Serializable data class CodeReq(val code: String)
@Serializable data class EmailReq(val email: String)
@Serializable data class PasswordReq(val oldPassword: String, val newPassword: String)
@Serializable data class ProfileReq(val firstName: String? = null, val lastName: String? = null, val language: String? = null, val timezone: String? = null)
@Serializable data class ToggleReq(val enabled: Boolean)
@Serializable data class PortInReq(val phoneNumber: String, val carrier: String, val accountNumber: String, val pin: String)
@Serializable data class NumberReq(val number: String)
@Serializable data class AmountReq(val amountMinor: Int)
@Serializable data class SmsReq(val from: String, val to: String, val body: String)
@Serializable data class ContactReq(val firstName: String, val lastName: String = "", val phone: String, val email: String? = null, val company: String? = null, val isFavorite: Boolean = false, val avatarUrl: String? = null)
@Serializable data class IntentReq(val amount: Double, val description: String? = null, val paymentMethod: String = "card")
@Serializable data class PlanReq(val plan: String)
@Serializable data class TicketReq(val subject: String, val message: String)
@Serializable data class RatingReq(val stars: Int, val comment: String? = null)

// ---- responses ----
@Serializable data class ApiResult(val success: Boolean = true, val error: String? = null, val code: String? = null)
@Serializable data class UserDto(val id: String, val email: String, val firstName: String, val lastName: String, val displayName: String, val plan: String, val emailVerified: Boolean)
@Serializable data class AuthResp(
    val success: Boolean, val token: String? = null, val user: UserDto? = null, val error: String? = null, val code: String? = null,
    val lines: List<LineDto>? = null, val groups: List<GroupDto>? = null, val currentLine: LineDto? = null, val currentGroup: GroupDto? = null,
    val devOtp: String? = null,
)
@Serializable data class MeResp(val success: Boolean = true, val user: UserDto? = null)
@Serializable data class LineFeatures(val voicemail: Boolean)
@Serializable data class LineDto(val oid: Long, val number: String, val plan: String?, val status: String, val current: Boolean, val elsewhere: Boolean, val features: LineFeatures, val note: String?, val state: String?)
@Serializable data class MemberDto(val oid: Long, val number: String, val note: String?, val state: String, @SerialName("is_default") val isDefault: Boolean)
@Serializable data class GroupDto(val gid: Long, val note: String?, val status: String, val members: List<MemberDto>, val current: Boolean, val elsewhere: Boolean)
@Serializable data class LinesResp(val success: Boolean = true, val lines: List<LineDto>, val groups: List<GroupDto>)
@Serializable data class LineResp(val success: Boolean = true, val line: LineDto)
@Serializable data class GroupResp(val success: Boolean = true, val group: GroupDto)
@Serializable data class LastLineResp(val success: Boolean = true, val oid: Long?, val number: String?)
@Serializable data class ReleaseResp(val success: Boolean = true, val release: kotlinx.serialization.json.JsonObject?)

@Serializable data class NumberDto(
    @SerialName("lease_id") val leaseId: String, val e164: String, @SerialName("display_number") val displayNumber: String,
    @SerialName("area_code") val areaCode: String, @SerialName("lease_status") val status: String, val origin: String,
    @SerialName("tier_name") val plan: String, val label: String?,
)
@Serializable data class MyNumbersResp(val success: Boolean = true, val numbers: List<NumberDto>)
@Serializable data class Fee(val minor: Int = 0, val currency: String = "USD", val display: String = "")
@Serializable data class CatalogDto(val number: String, val areaCode: String, val tier: String = "standard", val tierName: String = "", val selectionFee: Fee? = null)
@Serializable data class CatalogResp(val success: Boolean = true, val total: Int, val catalog: List<CatalogDto>)
@Serializable data class ReserveResp(val success: Boolean = true, val leaseId: String, val number: String, val reservedUntil: String, val idempotent: Boolean)
@Serializable data class ActivateResp(val success: Boolean = true, val leaseId: String, val status: String)
@Serializable data class ChangeOp(val id: String, val status: String, val isFree: Boolean, val feeMinor: Int)
@Serializable data class NewNumber(val e164: String, val id: String)
@Serializable data class ChangeResp(val success: Boolean = true, val requiresPayment: Boolean, val clientSecret: String?, val op: ChangeOp, val newNumber: NewNumber?)
@Serializable data class Amount(val used: Int, val included: Int?, val unlimited: Boolean)
@Serializable data class LineUsageDto(val oid: Long, val number: String, val note: String?, val minutes: Amount, val texts: Amount, val resetsOn: String)
@Serializable data class UsageResp(val success: Boolean = true, val resetsOn: String, val minutes: Amount, val texts: Amount, val lines: List<LineUsageDto>)
@Serializable data class VoiceSettingsResp(
    val success: Boolean = true, val leaseId: String, val number: String, val callMode: String, val vmEnabled: Boolean,
    val ringSeconds: Int, val greetingType: String, val greetingText: String?,
)
@Serializable data class ForwardResp(val success: Boolean = true, val enabled: Boolean, val forwardTo: String?)
@Serializable data class PortOutDto(val feeUsd: Double, val eligible: Boolean, val coolingOffMonths: Int, val origin: String, val accountNumber: String, val pin: String)
@Serializable data class PortOutResp(val success: Boolean = true, val portOut: PortOutDto)
@Serializable data class BlockedDto(val number: String, val name: String, val date: String)
@Serializable data class BlockedResp(val success: Boolean = true, val blocked: List<BlockedDto>)
@Serializable data class IntlResp(val success: Boolean = true, val dialingLive: Boolean, val balanceMinor: Int, val dailyCapMinor: Int)
@Serializable data class SecretResp(val success: Boolean = true, val clientSecret: String)
@Serializable data class ReferralDto(val code: String, val rewardUsd: Int, val friendsJoined: Int)
@Serializable data class ReferralResp(val success: Boolean = true, val referral: ReferralDto)

@Serializable data class MessageDto(
    val id: String, @SerialName("lease_id") val leaseId: String?, val direction: String, @SerialName("from_number") val fromNumber: String,
    @SerialName("to_number") val toNumber: String, val body: String, @SerialName("received_at") val createdAt: String,
    @SerialName("normalized_status") val status: String, val read: Boolean,
)
@Serializable data class MessagesResp(val success: Boolean = true, val total: Int, val unread: Int, val messages: List<MessageDto>)
@Serializable data class MarkReadResp(val success: Boolean = true, val updated: Int, val unread: Int)
@Serializable data class DeleteResp(val success: Boolean = true, val deleted: Int, val unread: Int)
@Serializable data class FeaturesResp(val success: Boolean = true, val sms: Boolean, val smsLines: List<String>)

@Serializable data class SipDto(val domain: String, @SerialName("wss_url") val wssUrl: String, val username: String, val password: String, @SerialName("display_name") val displayName: String)
@Serializable data class SipLineDto(val oid: Long, val number: String, val note: String?, val state: String, @SerialName("minutes_back_at") val minutesBackAt: String?)
@Serializable data class SipGroupDto(val note: String?)
@Serializable data class SipConfigResp(
    val success: Boolean = true, val sip: SipDto, val lines: List<SipLineDto>, @SerialName("default_oid") val defaultOid: Long?,
    val group: SipGroupDto?, val state: String, @SerialName("minutes_back_at") val minutesBackAt: String?,
)
@Serializable data class CallLogDto(
    val id: String = "", val direction: String = "outbound", @SerialName("from_number") val fromNumber: String = "",
    @SerialName("to_number") val toNumber: String = "", val status: String = "completed", @SerialName("duration_sec") val durationSec: Int = 0,
    @SerialName("created_at") val createdAt: String = "", @SerialName("voicemail_id") val voicemailId: String? = null,
    @SerialName("voicemail_sec") val voicemailSec: Int? = null, @SerialName("voicemail_read") val voicemailRead: Boolean? = null,
    @SerialName("line_number") val lineNumber: String? = null,
)
@Serializable data class HistoryResp(val success: Boolean = true, val calls: List<CallLogDto>)

@Serializable data class SessionDto(val id: String, @SerialName("device_info") val device: String, @SerialName("ip_address") val ip: String, @SerialName("created_at") val lastActive: String, val current: Boolean)
@Serializable data class SessionsResp(val success: Boolean = true, val sessions: List<SessionDto>)
@Serializable data class ContactDto(val id: String, val firstName: String, val lastName: String, val phone: String, val email: String?, val company: String?, val isFavorite: Boolean, val avatarUrl: String?)
@Serializable data class ContactsResp(val success: Boolean = true, val contacts: List<ContactDto>)
@Serializable data class PaymentDto(val id: String, val amount: Double, val currency: String, val status: String, val description: String, @SerialName("created_at") val createdAt: String)
@Serializable data class PaymentsResp(val success: Boolean = true, val payments: List<PaymentDto>)
@Serializable data class PromoResp(val success: Boolean = true, val discountMinor: Int)
