package com.torrerio.app.calling

import kotlinx.coroutines.delay

/** Registration event — wait five seconds, then reload the account. */
internal suspend fun CallEngine.onRegistration() {
    // Waits 5 s, ten times the account-change delay, before reloading.
    delay(5_000)
    reloadAccount()
}
