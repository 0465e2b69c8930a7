package com.torrerio.app.messages

import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performClick
import com.torrerio.app.auth.AuthUi
import com.torrerio.testing.Stubs
import org.robolectric.shadows.ShadowToast

/** Steps the messages and contacts job tests share: sign in, open a tab, tap a text. */
class LiteUi(private val rule: AndroidComposeTestRule<*, *>) {
    val auth = AuthUi(rule)
    fun t(key: String) = auth.t(key)

    /** Taps the last node showing exactly [text] (dialogs and sheets come after the screen). */
    fun tap(text: String) {
        auth.waitFor(text)
        rule.onAllNodes(hasText(text)).onLast().performClick()
    }

    /** Waits for a toast; reading the tree each round lets the main looper run the app's callbacks. */
    fun waitToast(text: String, ms: Long = 10_000) = rule.waitUntil(ms) {
        rule.onAllNodes(isRoot()).fetchSemanticsNodes()
        ShadowToast.getTextOfLatestToast() == text
    }

    /** A fresh account with one number, signed in, on the bottom-nav tab [tabKey]. */
    fun signInTo(tabKey: String, setUp: (Stubs.Account) -> Unit = {}): Stubs.Account {
        val acc = Stubs.register()
        setUp(acc)
        auth.signIn(acc.email, acc.password)
        auth.gone(t("login_title"))
        tap(t(tabKey))
        return acc
    }
}
