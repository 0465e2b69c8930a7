/*
 * Defines web addresses under one base and opens them via a view intent.
 */
package com.torrerio.app.ui

import android.content.Context
import android.content.Intent
import android.net.Uri

object WebLinks {
    const val base = "https://service.example"
    const val pricing = "$base/pricing"
    const val credit = "$base/account"
    const val signup = "$base/signup"
    fun open(ctx: Context, url: String) {
        // Any failure to start the activity is swallowed, so nothing happens.
        runCatching { ctx.startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(url))) }
    }
}
