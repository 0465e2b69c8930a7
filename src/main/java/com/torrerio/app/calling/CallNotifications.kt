/*
 * Builds the calling notifications and, except for the call service's own one, posts them through
 * the platform NotificationManager. Every public entry point goes through manager() first, which
 * registers all five channels, so any notification can be the first one posted. service() only
 * returns the Notification for the caller to post, while the incoming, missed and voicemail ones
 * are posted under fixed ids, so each new one replaces the last of its kind. Taps open activities
 * and Hang up or a swipe send broadcasts to CallActionReceiver, each through a PendingIntent with
 * its own request code, and an empty list cancels instead of posting.
 */
package com.torrerio.app.calling

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import androidx.core.app.Person
import com.torrerio.app.MainActivity
import com.torrerio.app.navigation.AppLinks
import com.torrerio.shared.i18n.Strings

/**
 * The calling notifications: the call service's ongoing one (online state or the call in
 * progress), the incoming call, missed calls and new voicemails, each on its own channel.
 */
object CallNotifications {
    /**
     * Channel ids are what the system keys the user's channel settings on, so renaming one here
     * creates a new channel rather than changing the old one.
     */
    private const val CH_ONLINE = "call_online"
    private const val CH_ONGOING = "call_ongoing"
    private const val CH_INCOMING = "call_incoming"
    private const val CH_MISSED = "call_missed"
    private const val CH_VOICEMAIL = "call_voicemail"

    // 1001 is the call service's foreground id (CallService).
    private const val ID_INCOMING = 1002
    /**
     * Fixed ids, so at most one missed-call and one voicemail notification exist at a time;
     * posting again replaces the previous one.
     */
    private const val ID_MISSED = 1003
    private const val ID_VOICEMAIL = 1004

    /**
     * UPDATE_CURRENT makes a PendingIntent that matches an existing one take the new extras, so a
     * changed play id or filter reaches the activity; IMMUTABLE keeps the receiving side from
     * changing them.
     */
    private val FLAGS = PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE

    /**
     * Registers the channels on every call, which is why every show, cancel and build path calls
     * it before using the manager.
     */
    private fun manager(ctx: Context): NotificationManager {
        val nm = ctx.getSystemService(NotificationManager::class.java)
        // Creating an existing channel again only updates its name.
        nm.createNotificationChannels(
            listOf(
                NotificationChannel(CH_ONLINE, Strings.t("call_ch_online"), NotificationManager.IMPORTANCE_MIN),
                NotificationChannel(CH_ONGOING, Strings.t("call_ch_ongoing"), NotificationManager.IMPORTANCE_LOW),
                NotificationChannel(CH_INCOMING, Strings.t("call_ch_incoming"), NotificationManager.IMPORTANCE_HIGH)
                    .apply { setSound(null, null) }, // CallAudio rings
                NotificationChannel(CH_MISSED, Strings.t("call_ch_missed"), NotificationManager.IMPORTANCE_DEFAULT),
                NotificationChannel(CH_VOICEMAIL, Strings.t("call_ch_voicemail"), NotificationManager.IMPORTANCE_DEFAULT),
            )
        )
        return nm
    }

    /**
     * NEW_TASK is added because these intents start from a notification, outside any activity.
     * Each use passes its own request code: 20 and 21 both open CallActivity and differ only in an
     * extra, which intent matching ignores, so with one code the Answer intent would overwrite the
     * plain screen intent.
     */
    private fun activity(ctx: Context, code: Int, intent: Intent) =
        PendingIntent.getActivity(ctx, code, intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK), FLAGS)

    /**
     * Explicit intent to CallActionReceiver; the action string alone tells the receiver what to
     * do.
     */
    private fun broadcast(ctx: Context, code: Int, action: String) =
        PendingIntent.getBroadcast(ctx, code, Intent(ctx, CallActionReceiver::class.java).setAction(action), FLAGS)

    /**
     * SINGLE_TOP lets a MainActivity already on top take the new action through onNewIntent
     * instead of opening a second copy.
     */
    private fun main(ctx: Context, action: String) =
        Intent(ctx, MainActivity::class.java).setAction(action).addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)

    /**
     * Opens the recents screen on the given filter; play is put even when null, so no message is
     * chosen to play.
     */
    private fun recents(ctx: Context, filter: Int, play: String?) =
        main(ctx, AppLinks.ACTION_RECENTS).putExtra(AppLinks.EXTRA_FILTER, filter).putExtra(AppLinks.EXTRA_PLAY, play)

    /** The call service's ongoing notification: the call in progress, else the online state. */
    fun service(ctx: Context, ui: CallEngine.Ui?, online: CallEngine.Online?): Notification {
        // Called only so the channels exist; the manager itself is not needed because the caller
        // posts this notification.
        manager(ctx)
        // An ended call counts as no call, so the notification falls back to the online state
        // below.
        val call = ui?.takeIf { it.phase != CallEngine.Phase.ENDED }
        if (call != null) {
            // Any phase not listed, ACTIVE among them, maps to "call_hangup"; for ACTIVE the text
            // is then dropped below and the chronometer shows instead.
            val status = when (call.phase) {
                CallEngine.Phase.DIALING -> "call_dialing"
                CallEngine.Phase.RINGING_OUT -> "call_ringing"
                CallEngine.Phase.INCOMING -> "call_incoming"
                CallEngine.Phase.CONNECTING -> "call_connecting"
                else -> "call_hangup"
            }
            // With connectedAt set, the chronometer counts up from that time; before the call
            // connects, when is now and no timer runs. Codes 10 and 11 are the tap and the Hang up
            // action.
            return NotificationCompat.Builder(ctx, CH_ONGOING)
                .setSmallIcon(android.R.drawable.stat_sys_phone_call)
                .setContentTitle(call.peer)
                .setContentText(if (call.phase == CallEngine.Phase.ACTIVE) null else Strings.t(status))
                .setUsesChronometer(call.connectedAt != null)
                .setWhen(call.connectedAt ?: System.currentTimeMillis())
                .setCategory(NotificationCompat.CATEGORY_CALL)
                .setOngoing(true)
                .setContentIntent(activity(ctx, 10, Intent(ctx, CallActivity::class.java)))
                .addAction(0, Strings.t("call_hangup"), broadcast(ctx, 11, CallActionReceiver.HANGUP))
                .build()
        }
        // Only ONLINE shows the online texts; null, FAILED or any other state shows the offline
        // ones.
        val on = online == CallEngine.Online.ONLINE
        // setShowWhen(false) hides the time, which carries no meaning for a standing status.
        return NotificationCompat.Builder(ctx, CH_ONLINE)
            .setSmallIcon(android.R.drawable.stat_sys_phone_call)
            .setContentTitle(Strings.t(if (on) "call_online_title" else "call_offline_title"))
            .setContentText(Strings.t(if (on) "call_online_text" else "call_offline_text"))
            .setOngoing(true)
            .setShowWhen(false)
            .setContentIntent(activity(ctx, 12, Intent(ctx, MainActivity::class.java)))
            .build()
    }

    /** The ringing call: full screen over the lock screen, with Decline and Answer. */
    fun showIncoming(ctx: Context, peer: String, line: String?) {
        // Gets the manager once here and reuses it for the notify at the end.
        val nm = manager(ctx)
        // No extras, so CallActivity just shows the engine's current call; the same intent serves
        // as the tap and the full-screen intent that brings the screen up over the lock screen.
        val screen = activity(ctx, 20, Intent(ctx, CallActivity::class.java))
        // EXTRA_ANSWER makes CallActivity answer on arrival, after its microphone check; a refused
        // microphone declines instead.
        val answer = activity(ctx, 21, Intent(ctx, CallActivity::class.java).putExtra(CallActivity.EXTRA_ANSWER, true))
        // CallStyle needs a Person for the caller; only the name is set, from peer.
        val caller = Person.Builder().setName(peer).build()
        // Decline goes to the same HANGUP broadcast as the service notification's Hang up, under
        // its own code 22. With a line, its text replaces "{n}" in the "call_to_line" string.
        val n = NotificationCompat.Builder(ctx, CH_INCOMING)
            .setSmallIcon(android.R.drawable.stat_sys_phone_call)
            .setStyle(NotificationCompat.CallStyle.forIncomingCall(caller, broadcast(ctx, 22, CallActionReceiver.HANGUP), answer))
            .setContentTitle(peer)
            .setContentText(line?.let { Strings.t("call_to_line").replace("{n}", it) } ?: Strings.t("call_incoming"))
            .setCategory(NotificationCompat.CATEGORY_CALL)
            .setPriority(NotificationCompat.PRIORITY_MAX)
            .setOngoing(true)
            .setContentIntent(screen)
            .setFullScreenIntent(screen, true)
            .build()
        // Stays until cancelIncoming, because setOngoing keeps the user from swiping it away.
        nm.notify(ID_INCOMING, n)
    }

    /**
     * Cancels only the ringing notification; the service's one is untouched.
     */
    fun cancelIncoming(ctx: Context) = manager(ctx).cancel(ID_INCOMING)

    /** Missed calls, newest last in [list]; swiping it away marks them seen. */
    fun showMissed(ctx: Context, list: List<CallAlerts.Missed>) {
        // An empty list removes the notification instead of posting one; the cancel's Unit is what
        // returns.
        val last = list.lastOrNull() ?: return cancelMissed(ctx)
        // One call against several decides the title, the action and nothing else.
        val one = list.size == 1
        // The text names each peer once in first-seen order, e.g. calls from A, B, A read "A, B".
        // The time shown is that of the newest call, the last in the list.
        val b = NotificationCompat.Builder(ctx, CH_MISSED)
            .setSmallIcon(android.R.drawable.sym_call_missed)
            .setContentTitle(if (one) Strings.t("missed_one") else Strings.t("missed_many").replace("{n}", list.size.toString()))
            .setContentText(list.map { it.peer }.distinct().joinToString(", "))
            .setWhen(last.at)
            .setCategory(NotificationCompat.CATEGORY_MISSED_CALL)
            .setAutoCancel(true)
            .setContentIntent(activity(ctx, 30, recents(ctx, AppLinks.RECENTS_MISSED, null)))
            .setDeleteIntent(broadcast(ctx, 31, CallActionReceiver.MISSED_SEEN))
        // One call with a known number gets Call back carrying that number; one call with a blank
        // peer gets no action; several get View all, opening recents on missed calls as the tap
        // does.
        if (one && last.peer.isNotBlank()) b.addAction(
            0, Strings.t("notif_call_back"),
            activity(ctx, 32, main(ctx, AppLinks.ACTION_CALL_BACK).putExtra(AppLinks.EXTRA_NUMBER, last.peer)),
        ) else if (!one) b.addAction(0, Strings.t("notif_view_all"), activity(ctx, 33, recents(ctx, AppLinks.RECENTS_MISSED, null)))
        // Reposts under the same id, so the list always shows in full rather than adding to an
        // older notification.
        manager(ctx).notify(ID_MISSED, b.build())
    }

    /**
     * Also reached from showMissed when the list is empty.
     */
    fun cancelMissed(ctx: Context) = manager(ctx).cancel(ID_MISSED)

    /** Unheard voicemails, newest last in [list]; [quiet] updates the notification without alerting again. */
    fun showVoicemails(ctx: Context, list: List<CallAlerts.Voicemail>, quiet: Boolean = false) {
        // Same empty-list rule as missed calls.
        val last = list.lastOrNull() ?: return cancelVoicemails(ctx)
        // A single message gets its length as the title and Play; several get a count and View
        // all.
        val one = list.size == 1
        // A play id only for a single message, so the tap and Play open that voicemail; with
        // several, recents open on the list with nothing chosen.
        val play = if (one) last.id else null
        // The one-message title formats seconds as minutes and padded seconds, e.g. 125 becomes
        // "2:05". No category is set here, unlike missed calls.
        val b = NotificationCompat.Builder(ctx, CH_VOICEMAIL)
            .setSmallIcon(android.R.drawable.stat_notify_voicemail)
            .setContentTitle(
                if (one) Strings.t("vm_one").replace("{d}", "%d:%02d".format(last.seconds / 60, last.seconds % 60))
                else Strings.t("vm_many").replace("{n}", list.size.toString())
            )
            .setContentText(list.map { it.peer }.distinct().joinToString(", "))
            .setWhen(last.at)
            .setAutoCancel(true)
            .setSilent(quiet)
            .setContentIntent(activity(ctx, 40, recents(ctx, AppLinks.RECENTS_VOICEMAIL, play)))
            .addAction(
                0, Strings.t(if (one) "notif_play" else "notif_view_all"),
                activity(ctx, 41, recents(ctx, AppLinks.RECENTS_VOICEMAIL, play)),
            )
        // setSilent(quiet) lets a caller refresh the list without sound or vibration; AutoCancel
        // removes it once tapped.
        manager(ctx).notify(ID_VOICEMAIL, b.build())
    }

    /**
     * Also reached from showVoicemails when the list is empty.
     */
    fun cancelVoicemails(ctx: Context) = manager(ctx).cancel(ID_VOICEMAIL)
}
