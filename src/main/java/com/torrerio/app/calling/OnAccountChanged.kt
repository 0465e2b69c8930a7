package com.torrerio.app.calling

import kotlinx.coroutines.delay

/** The calling account changed — wait briefly, then reload it. */
internal suspend fun CallEngine.onAccountChanged() {
    // Waits 500 ms first; cancelling the coroutine during the wait skips the reload.
    delay(500)
    reloadAccount()
}
