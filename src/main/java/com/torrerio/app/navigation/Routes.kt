/*
 * Holds every navigation route string: fixed routes are plain names, and argument routes are
 * patterns with optional query placeholders paired with builders that fill them with
 * percent-encoded values. Patterns are for registering destinations and builders produce concrete
 * routes for navigate calls, so each builder's keys must match its pattern exactly.
 */
package com.torrerio.app.navigation

import android.net.Uri

/**
 * Typed route catalog. The UI must navigate only via these constants or the builder functions below —
 * never an inline route string. This keeps references single-sourced and refactor-safe.
 * Argument routes are built with the builder functions.
 */
object Routes {
    // Auth flow
    const val LOGIN = "login"
    const val SIGNUP = "signup"
    const val OTP = "otp"

    // Main app (BottomNav roots)
    const val HOME = "home"
    const val MESSAGES = "messages"
    const val CALLS = "calls"
    const val CONTACTS = "contacts"
    const val SETTINGS = "settings"

    // Conversation / contact detail
    const val CONVERSATION = "conversation?number={number}&name={name}&line={line}"
    /**
     * Shares its argument set with EDIT_CONTACT; favorite travels as the literal text true or
     * false.
     */
    const val CONTACT_DETAIL = "contact_detail?id={id}&name={name}&number={number}&favorite={favorite}"
    const val ADD_CONTACT = "add_contact?phone={phone}"
    const val EDIT_CONTACT = "edit_contact?id={id}&name={name}&number={number}&favorite={favorite}"
    const val NEW_MESSAGE = "new_message?to={to}"

    // Feature screens (Number Menu)
    const val BILLING = "billing"
    const val USAGE = "usage"
    const val VOICEMAIL = "voicemail"
    /**
     * callFwd writes leaseId as an empty value when given null.
     */
    const val CALL_FWD = "call_fwd?leaseId={leaseId}"
    const val PORT_OUT = "port_out?leaseId={leaseId}&number={number}"
    const val PORT_IN = "port_in"

    // Phone Settings
    const val RINGTONE = "ringtone"
    const val VOICE_SETTINGS = "voice_settings?leaseId={leaseId}&number={number}"
    const val NUMBERS = "numbers"
    const val BLOCKED = "blocked"
    const val INTL_CREDIT = "intl_credit"
    const val TIME_ZONE = "time_zone"

    // Account
    const val PROFILE = "profile"
    const val EDIT_PROFILE = "edit_profile"
    const val CHANGE_PASSWORD = "change_password"
    const val LOGIN_ACTIVITY = "login_activity"
    const val TWO_FA = "two_fa"
    const val PLANS = "plans"
    const val UPGRADE = "upgrade"

    // App
    const val LANGUAGE = "language"
    const val HELP = "help"

    // Misc / legal
    const val SHARE = "share"
    const val RATE = "rate"
    const val TERMS = "terms"
    const val PRIVACY = "privacy"
    const val E911 = "e911"
    const val LEGAL_NOTICES = "legal_notices"

    const val ABOUT = "about"
    /**
     * callInfo always writes the at key, empty when no time is passed.
     */
    const val CALL_INFO = "call_info?number={number}&at={at}"
    const val LIVE_CHAT = "live_chat"
    const val CONTACT_SUPPORT = "contact_support"

    const val KEYPAD = "keypad"

    const val CHOOSE = "choose"
    const val SHOP = "shop"
    const val CHECKOUT = "checkout"

    const val COMPLETE_PROFILE = "complete_profile"

    const val SUCCESS = "success"
    const val PAY_FAIL = "pay_fail"

    // Password recovery
    const val FORGOT = "forgot"
    const val RESET_SENT = "reset_sent"

    /**
     * A null becomes an empty argument. Values are percent-encoded like the builders below.
     */
    fun portOut(leaseId: String?, number: String?): String =
        "port_out?leaseId=${enc(leaseId)}&number=${enc(number)}"

    /**
     * Same argument order and null handling as portOut, filling VOICE_SETTINGS.
     */
    fun voiceSettings(leaseId: String?, number: String?): String =
        "voice_settings?leaseId=${enc(leaseId)}&number=${enc(number)}"

    fun callFwd(leaseId: String?): String = "call_fwd?leaseId=${enc(leaseId)}"

    /**
     * Uri.encode escapes query delimiters, so a & or = inside a name cannot split the query; for
     * example null becomes an empty string and "+1 555" becomes "%2B1%20555".
     */
    private fun enc(s: String?): String = Uri.encode(s.orEmpty())

    /**
     * Called with no phone, this gives add_contact?phone= with an empty value.
     */
    fun addContact(phone: String? = null): String = "add_contact?phone=${enc(phone)}"

    /**
     * favorite is inserted unencoded because a Boolean only renders as true or false.
     */
    fun editContact(id: String, name: String, number: String, favorite: Boolean): String =
        "edit_contact?id=${enc(id)}&name=${enc(name)}&number=${enc(number)}&favorite=$favorite"

    fun contactDetail(id: String, name: String, number: String, favorite: Boolean): String =
        "contact_detail?id=${enc(id)}&name=${enc(name)}&number=${enc(number)}&favorite=$favorite"

    fun callInfo(number: String, at: String? = null): String =
        "call_info?number=${enc(number)}&at=${enc(at)}"

    /**
     * For example conversation("5551234") gives conversation?number=5551234&name=&line=, since the
     * null defaults encode as empty strings.
     */
    fun conversation(number: String, name: String? = null, line: String? = null): String =
        "conversation?number=${enc(number)}&name=${enc(name)}&line=${enc(line)}"

    fun newMessage(to: String? = null): String = "new_message?to=${enc(to)}"
}
