package com.torrerio.app.calling

import android.content.Context
import android.media.AudioAttributes
import android.media.AudioDeviceInfo
import android.media.AudioFocusRequest
import android.media.AudioManager
import android.media.Ringtone
import android.media.RingtoneManager
import android.os.Build
import android.os.VibrationEffect
import android.os.Vibrator
import android.os.VibratorManager

/**
 * Audio policy for a call: default routing (or a Bluetooth headset) for a handset call, with the
 * option to turn on speaker mid-call.
 *
 * Modern Android (API 31+) routes calls through [AudioManager.setCommunicationDevice]. Below that,
 * [AudioManager.setSpeakerphoneOn] is the (deprecated but still functional) equivalent.
 */
class CallAudio(context: Context) {

    /**
     * The application context keeps this object from holding on to an Activity.
     */
    private val app = context.applicationContext
    private val am = app.getSystemService(AudioManager::class.java)
    // The active focus request, held so we can abandon the exact request we acquired.
    private var focus: AudioFocusRequest? = null
    private var ringtone: Ringtone? = null
    private val vibrator: Vibrator? = if (Build.VERSION.SDK_INT >= 31)
        app.getSystemService(VibratorManager::class.java)?.defaultVibrator
    else @Suppress("DEPRECATION") app.getSystemService(Vibrator::class.java)

    /** Start the incoming-call ring + vibrate. Honors the ring mode. */
    fun ring() {
        // Stopping first means a repeated call never leaves two ringtones or vibrations running.
        stopRinging()
        val mode = am.ringerMode
        // The tone plays only in normal mode. Vibration below runs in both normal and vibrate
        // modes.
        if (mode == AudioManager.RINGER_MODE_NORMAL) {
            // The selected ringtone, falling back to the phone's default ringtone.
            val ring = RingtoneManager.getRingtone(app, Ringtones.uriFor(app))
                ?: RingtoneManager.getRingtone(app, Ringtones.phoneUri(app))
            ring?.apply {
                audioAttributes = AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
                    .build()
                // Below API 28 the tone plays once and does not loop.
                if (Build.VERSION.SDK_INT >= 28) isLooping = true
                runCatching { play() }   // best-effort: a failure must not block the vibrate
            }
            ringtone = ring
        }
        if (am.ringerMode != AudioManager.RINGER_MODE_SILENT) {
            val attrs = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_NOTIFICATION_RINGTONE).build()
            // Waveform: no delay, 900 ms on, 1100 ms off. Repeat index 0 loops this 2-second cycle
            // until cancel().
            runCatching { vibrator?.vibrate(VibrationEffect.createWaveform(longArrayOf(0, 900, 1100), 0), attrs) }
        }
    }

    /** Stop the ring + vibration. */
    fun stopRinging() {
        runCatching { ringtone?.stop() }
        ringtone = null
        runCatching { vibrator?.cancel() }
    }

    /** Take transient audio focus and switch to in-call routing, speaker off. */
    fun start() {
        val attrs = AudioAttributes.Builder().setUsage(AudioAttributes.USAGE_VOICE_COMMUNICATION)
            .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH).build()
        val req = AudioFocusRequest.Builder(AudioManager.AUDIOFOCUS_GAIN_TRANSIENT)
            .setAudioAttributes(attrs).build()
        am.requestAudioFocus(req)
        focus = req
        am.mode = AudioManager.MODE_IN_COMMUNICATION
        setSpeaker(false)
    }

    /** Restore normal audio when the call ends. */
    fun stop() {
        // Undoes start() in reverse order: routing, then mode, then focus.
        if (Build.VERSION.SDK_INT >= 31) am.clearCommunicationDevice()
        else @Suppress("DEPRECATION") am.isSpeakerphoneOn = false
        am.mode = AudioManager.MODE_NORMAL
        focus?.let { am.abandonAudioFocusRequest(it) }   // null-safe; a no-op if start() never ran
        focus = null
    }

    /** Route voice to the speaker (true) or away from it (false). */
    fun setSpeaker(on: Boolean) {
        if (Build.VERSION.SDK_INT >= 31) {
            // With the speaker off, prefer a Bluetooth headset; otherwise use default routing.
            val dev = am.availableCommunicationDevices.firstOrNull { d ->
                if (on) d.type == AudioDeviceInfo.TYPE_BUILTIN_SPEAKER
                else d.type == AudioDeviceInfo.TYPE_BLUETOOTH_SCO ||
                     d.type == AudioDeviceInfo.TYPE_BLE_HEADSET
            }
            if (dev != null) am.setCommunicationDevice(dev)
            else am.clearCommunicationDevice()   // no matching device → default routing
        } else {
            @Suppress("DEPRECATION") am.isSpeakerphoneOn = on
        }
    }
}
