package com.torrerio.app.calling

import android.util.Log
import kotlinx.coroutines.delay

/**
 * The online job: load the SIP configuration, apply it and start the user agent with it. While the
 * account should be online and the configuration can't be loaded, the load is retried with a
 * doubling wait (2 s up to 60 s) and the registration state reads FAILED meanwhile.
 */
internal suspend fun runOnlineConfig(engine: CallEngine) {
    var wait = 2_000L
    while (engine.wantOnline) {
        val cfg = engine.sipRepo.sipConfig()
            .onFailure { Log.w("TorreRioCall", "sip config: ${it.message}") }
            .getOrNull()
        if (cfg != null) {
            engine.account(cfg)
            engine.ua.start(cfg)
            return
        }
        engine._online.value = CallEngine.Online.FAILED
        delay(wait)
        wait = (wait * 2).coerceAtMost(60_000)
    }
}
