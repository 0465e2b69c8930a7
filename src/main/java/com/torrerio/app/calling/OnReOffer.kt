package com.torrerio.app.calling

/** A renegotiation offer — answer it from the media session (null if that fails). */
internal suspend fun CallEngine.onReOffer(offer: String) {
    // A null answer is still passed on, also when there is no session.
    val answer = runCatching { session?.answerTo(offer) }.getOrNull()
    ua.answerReOffer(answer)
}
