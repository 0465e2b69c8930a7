package com.torrerio.app.navigation

import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Intent actions, extras and pending deep-link destinations shared across the app.
 */
object AppLinks {

    /** Intent action for calling a number back. */
    const val ACTION_CALL_BACK = "com.torrerio.app.CALL_BACK"

    /** Intent action for opening an SMS thread. */
    const val ACTION_OPEN_SMS = "com.torrerio.app.OPEN_SMS"

    /** Intent action for opening Recents. */
    const val ACTION_RECENTS = "com.torrerio.app.OPEN_RECENTS"

    /** Recents `filter` value selecting the Missed tab (see [RECENTS_VOICEMAIL]). */
    const val RECENTS_MISSED = 1

    /** Recents `filter` value selecting Voicemail. */
    const val RECENTS_VOICEMAIL = 2

    /**
     * Key strings equal the Sms field names peer and line.
     */
    const val EXTRA_PEER = "peer"
    const val EXTRA_LINE = "line"
    /** Recents only: the tab to land on ([RECENTS_MISSED] / [RECENTS_VOICEMAIL]). */
    const val EXTRA_FILTER = "filter"

    /** Recents only: the voicemail to play. */
    const val EXTRA_PLAY = "play"

    /** The counterpart number. */
    const val EXTRA_NUMBER = "number"

    /**
     * Pending SMS thread target. line may be null.
     */
    data class Sms(val peer: String, val line: String?)

    /**
     * filter is meant to hold RECENTS_MISSED or RECENTS_VOICEMAIL, but the Int type accepts any
     * value. play may be null.
     */
    data class Recents(val filter: Int, val play: String?)

    /** SMS thread to open, or null. */
    val sms = MutableStateFlow<Sms?>(null)

    /** Recents destination to open, or null. */
    val recents = MutableStateFlow<Recents?>(null)
}
