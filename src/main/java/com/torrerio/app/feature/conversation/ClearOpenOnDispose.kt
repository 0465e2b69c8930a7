package com.torrerio.app.feature.conversation

import androidx.compose.runtime.DisposableEffectResult
import com.torrerio.app.feature.messages.SmsUnread

// Clear this conversation's open marker when it closes, unless another
// conversation has taken it over in the meantime.
class ClearOpenOnDispose(private val open: SmsUnread.Open?) : DisposableEffectResult {
    override fun dispose() {
        // Only clears the marker if it is still ours; a null open clears nothing.
        if (open != null && SmsUnread.open == open) SmsUnread.open = null
    }
}
