package com.torrerio.app

/** Name of this distribution, used as the Sentry `store` tag. */
object Store {
    /**
     * Sent as the `store` tag on every Sentry event, so changing it splits reports.
     */
    const val NAME = "site"
}
