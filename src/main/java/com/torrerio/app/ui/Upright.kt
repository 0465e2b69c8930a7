package com.torrerio.app.ui

import android.app.Activity
import android.content.pm.ActivityInfo

/** Keeps the app upright on phones while letting tablets rotate. */
fun Activity.uprightOnPhones() {
    // Smallest width ignores rotation, so either orientation gives the same choice.
    requestedOrientation = if (resources.configuration.smallestScreenWidthDp >= 600)
        ActivityInfo.SCREEN_ORIENTATION_UNSPECIFIED else ActivityInfo.SCREEN_ORIENTATION_PORTRAIT
}
