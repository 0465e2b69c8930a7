/*
 * Plays one voicemail clip at a time by streaming its audio from the API with the stored Bearer
 * token, and publishes the playing clip's id as a StateFlow. toggle always calls stop first, then
 * either ends there or builds a new MediaPlayer and prepares it asynchronously. Listeners act only
 * while their player is still the current one, so callbacks from a replaced player are ignored.
 */
package com.torrerio.app.calling

import android.content.Context
import android.media.AudioAttributes
import android.media.MediaPlayer
import android.net.Uri

import com.torrerio.app.ui.components.PaxToast
import com.torrerio.shared.config.ApiConfig
import com.torrerio.shared.i18n.Strings
import com.torrerio.shared.repository.TokenStore

import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow

import org.koin.java.KoinJavaComponent

/**
 * Streams a voicemail clip via android.media.MediaPlayer, authorised with the
 * session's Bearer token. Only one clip plays at a time.
 */
object VoicemailPlayer {
    private var player: MediaPlayer? = null
    private val _playing = MutableStateFlow<String?>(null)
    val playing: StateFlow<String?> = _playing

    fun toggle(context: Context, id: String) {
        // Read before stop() clears _playing, so toggling the id that is already playing only
        // stops it.
        val stop = _playing.value == id
        stop()
        if (stop) return
        // Without a token nothing plays and the state stays null.
        val token = KoinJavaComponent.get<TokenStore>(TokenStore::class.java).token() ?: return
        val mp = MediaPlayer()
        player = mp
        _playing.value = id
        try {
            mp.setAudioAttributes(
                AudioAttributes.Builder()
                    .setUsage(AudioAttributes.USAGE_MEDIA)
                    .setContentType(AudioAttributes.CONTENT_TYPE_SPEECH)
                    .build()
            )
            mp.setDataSource(
                context.applicationContext,
                Uri.parse("${ApiConfig.baseUrl}/api/app/voicemails/$id/audio"),
                mapOf("Authorization" to "Bearer $token"),
            )
            mp.setOnPreparedListener { if (player === it) it.start() }
            mp.setOnCompletionListener { if (player === it) stop() }
            mp.setOnErrorListener { p, _, _ ->
                if (player === p) {
                    stop()
                    PaxToast.show(context, Strings.t("lite_vm_failed"))
                }
                // Returning true marks the error as handled, so the completion listener is not
                // also called.
                true
            }
            mp.prepareAsync()
        } catch (_: Exception) {
            stop()
            PaxToast.show(context, Strings.t("lite_vm_failed"))
        }
    }

    fun stop() {
        player?.let {
            // stop() can throw before preparation finishes; release still runs.
            runCatching { it.stop() }
            it.release()
        }
        player = null
        _playing.value = null
    }
}
