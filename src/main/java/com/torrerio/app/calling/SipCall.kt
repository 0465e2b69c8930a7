package com.torrerio.app.calling

import kotlinx.coroutines.Job

/**
 * State for one in-flight call, including the dialog's route set and remote
 * target used to address in-dialog requests.
 */
class SipCall(val callId: String, val outgoing: Boolean, val peer: String) {

    enum class State {
        /** Outgoing INVITE sent, no provisional yet. */
        CALLING,
        /** A provisional response arrived; waiting for the final answer. */
        PROCEEDING,
        /** Incoming INVITE received and ringing. */
        RINGING_IN,
        /** Answering an incoming call, waiting for the peer's ACK. */
        ANSWERING,
        /** Dialog established. */
        CONFIRMED,
        /** BYE sent, awaiting its response. */
        TERMINATING,
        /** Ended (any cause). */
        TERMINATED,
    }

    var state: State = if (outgoing) State.CALLING else State.RINGING_IN

    /** Our tag for this dialog. */
    val localTag: String = SipMessage.newId(10)
    var remoteTag: String? = null

    /** The local party's URI for this call. */
    var localUri: String = ""
    /** The remote party's URI. */
    var remoteUri: String = ""

    // CSeq and branch of the INVITE we sent.
    var inviteCseq: Int = 0
    var inviteBranch: String = ""

    /** CSeq counter for non-INVITE in-dialog requests. */
    var localCseq: Int = 0

    /** Dialog route set — outgoing Route values, top first. */
    var routeSet: List<String> = emptyList()
    /** Request-URI for in-dialog requests. */
    var remoteTarget: String? = null

    /** The INVITE we sent. */
    var invite: SipMessage? = null
    var cancelPending: Boolean = false
    /** The incoming INVITE. */
    var remoteInvite: SipMessage? = null
    /** Our answer to an incoming INVITE. */
    var answer: SipMessage? = null

    /** Set once an authentication challenge has been answered. */
    var authTried: Boolean = false

    /** The line this call runs over. */
    var line: String? = null

    var requestUri: String = ""
    var offer: String = ""
    var extraHeaders: List<Pair<String, String>> = emptyList()

    /** Jobs tied to this call. */
    val timers: MutableList<Job> = mutableListOf()
}
