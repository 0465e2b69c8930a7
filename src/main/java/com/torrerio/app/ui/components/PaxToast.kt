package com.torrerio.app.ui.components

import android.content.Context
import android.widget.Toast
import kotlinx.coroutines.flow.MutableStateFlow

/**
 * Toast for success / info / error feedback: messages go to [current] for an in-app host while one
 * is mounted, otherwise they are shown as a system [Toast].
 */
object PaxToast {
    /**
     * The nanoTime id keeps repeated identical texts distinct, so the StateFlow emits them rather
     * than dropping an equal value.
     */
    data class Msg(val text: String, val long: Boolean, val id: Long = System.nanoTime())

    internal val current = MutableStateFlow<Msg?>(null)

    /**
     * A count, so overlapping hosts keep messages in-app until the last one unmounts.
     */
    internal var hosts = 0  // number of mounted in-app hosts rendering [current]

    fun show(ctx: Context?, text: String, isLong: Boolean = false) {
        // Use a system Toast only when no in-app host is mounted and a context is available;
        // otherwise post the message to the in-app host.
        if (hosts <= 0 && ctx != null) {
            Toast.makeText(ctx.applicationContext, text, if (isLong) Toast.LENGTH_LONG else Toast.LENGTH_SHORT).show()
        } else {
            current.value = Msg(text, isLong)
        }
    }
}
