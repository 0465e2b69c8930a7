/*
 * Each tab has a distinct index, running 0 through 4 without gaps.
 */
package com.torrerio.app.ui.components

// Bottom-navigation tab indices.
object BottomNavTab {
    const val KEYPAD = 0
    const val CALLS = 1
    const val MESSAGES = 2
    const val CONTACTS = 3
    const val SETTINGS = 4
}
