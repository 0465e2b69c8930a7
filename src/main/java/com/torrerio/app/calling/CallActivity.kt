package com.torrerio.app.calling

import android.Manifest
import android.app.Activity
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.os.Build
import android.os.Bundle
import android.view.WindowManager
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.ContextCompat
import com.torrerio.app.ui.edgeToEdgeLight
import com.torrerio.app.ui.uprightOnPhones
import org.koin.android.ext.android.inject

/**
 * The call screen: places the call it was started for ([dial]) or shows the engine's current call
 * ([show]), over the lock screen while a call rings in. The microphone permission is checked
 * before a call is placed or answered.
 */
class CallActivity : ComponentActivity() {

    private val engine by inject<CallEngine>()

    /** Set right after a dial, until the engine shows the call, so the screen doesn't close first. */
    private var waiting by mutableStateOf(false)

    // What to do once the microphone request is answered: granted or refused.
    private var onMic: ((Boolean) -> Unit)? = null
    private val micRequest = registerForActivityResult(ActivityResultContracts.RequestPermission()) { granted ->
        onMic?.invoke(granted)
        onMic = null
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        edgeToEdgeLight()
        uprightOnPhones()
        handle(intent)
        setContent {
            InCallScreen(
                engine,
                waiting,
                onSeen = { waiting = false },
                onAnswer = { withMicrophone({ engine.answerCall() }, { engine.declineWithoutMicrophone() }) },
                onClose = { finish() },
            )
        }
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        setIntent(intent)
        handle(intent)
    }

    private fun handle(intent: Intent) {
        // Over the lock screen and waking it only for a call ringing in.
        val incoming = engine.ui.value?.phase == CallEngine.Phase.INCOMING
        if (Build.VERSION.SDK_INT >= 27) {
            setShowWhenLocked(incoming)
            setTurnScreenOn(incoming)
        } else if (incoming) {
            @Suppress("DEPRECATION")
            window.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED or WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON)
        }
        // Extras are consumed once, so a recreated screen neither dials nor answers again.
        val dest = intent.getStringExtra(EXTRA_DEST)
        if (dest != null) {
            val leaseId = intent.getStringExtra(EXTRA_LEASE)
            val from = intent.getStringExtra(EXTRA_FROM)
            intent.removeExtra(EXTRA_DEST)
            waiting = true
            withMicrophone({ engine.startCall(dest, leaseId, from) }, { engine.failWithoutMicrophone(dest) })
        } else if (intent.getBooleanExtra(EXTRA_ANSWER, false)) {
            intent.removeExtra(EXTRA_ANSWER)
            withMicrophone({ engine.answerCall() }, { engine.declineWithoutMicrophone() })
        }
    }

    private fun withMicrophone(granted: () -> Unit, refused: () -> Unit) {
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.RECORD_AUDIO) == PackageManager.PERMISSION_GRANTED) {
            granted()
            return
        }
        onMic = { ok -> if (ok) granted() else refused() }
        micRequest.launch(Manifest.permission.RECORD_AUDIO)
    }

    companion object {
        private const val EXTRA_DEST = "dest"
        private const val EXTRA_LEASE = "lease"
        private const val EXTRA_FROM = "from"
        /** Answer the ringing call at once (the notification's Answer action). */
        const val EXTRA_ANSWER = "answer"

        /** Bring up the call screen for the engine's current call. */
        fun show(context: Context) {
            context.startActivity(intent(context))
        }

        /** Place a call to [dest] from the lease [leaseId], or as the line [from] when given. */
        fun dial(ctx: Context, dest: String, leaseId: String?, from: String? = null) {
            ctx.startActivity(
                intent(ctx).putExtra(EXTRA_DEST, dest).putExtra(EXTRA_LEASE, leaseId).putExtra(EXTRA_FROM, from)
            )
        }

        private fun intent(ctx: Context): Intent = Intent(ctx, CallActivity::class.java).apply {
            addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP)
            if (ctx !is Activity) addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
        }
    }
}
