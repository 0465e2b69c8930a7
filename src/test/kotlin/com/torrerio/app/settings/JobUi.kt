package com.torrerio.app.settings

import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.activity.ComponentActivity
import com.torrerio.app.auth.AuthUi
import com.torrerio.shared.i18n.Strings
import com.torrerio.testing.Stubs
import org.robolectric.shadows.ShadowLooper

/** Steps shared by the settings, support and recents job tests (sign-in comes from [AuthUi]). */
class JobUi(val rule: AndroidComposeTestRule<*, out ComponentActivity>) {
    val auth = AuthUi(rule)
    fun t(key: String) = Strings.t(key)

    /** Waits for [ok], running what replies posted to the main looper meanwhile. */
    fun until(ms: Long = 10_000, ok: () -> Boolean) = rule.waitUntil(ms) { ShadowLooper.idleMainLooper(); ok() }
    fun waitFor(text: String) = auth.waitFor(text)
    fun gone(text: String) = auth.gone(text)
    fun tap(text: String) = auth.tap(text)

    /** Taps [text] on a screen that doesn't scroll. */
    fun press(text: String) {
        until { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(hasText(text)).performClick()
    }

    /** Signs in; with several numbers or a group the number picker's preselected choice is used ([confirmKey]). */
    fun signIn(acc: Stubs.Account, confirmKey: String? = null) {
        auth.signIn(acc.email, acc.password)
        if (confirmKey != null) { auth.waitFor(t("line_pick_title")); inDialog(t(confirmKey)) }
        until(20_000) { auth.token() != null }
        until { rule.onAllNodes(tabMatcher("nav_settings")).fetchSemanticsNodes().isNotEmpty() }
    }

    private fun tabMatcher(key: String) = hasText(t(key)) and SemanticsMatcher.expectValue(SemanticsProperties.Role, Role.Tab)

    /** Taps a bottom-navigation tab. */
    fun tab(key: String) {
        val m = tabMatcher(key)
        until { rule.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
        rule.onNode(m).performClick()
    }

    /** Taps [text] inside the open dialog. */
    fun inDialog(text: String) {
        val m = hasText(text) and hasAnyAncestor(isDialog())
        until { rule.onAllNodes(m).fetchSemanticsNodes().isNotEmpty() }
        rule.waitForIdle() // a dialog window takes a frame to be laid out
        rule.onNode(m).performClick()
    }

    /** Opens a row of the Settings tab. */
    fun settingsRow(key: String) {
        tab("nav_settings")
        waitFor(t(key))
        rule.onNode(hasText(t(key))).performScrollTo().performClick()
    }

    fun back() {
        rule.runOnUiThread { rule.activity.onBackPressedDispatcher.onBackPressed() }
        rule.waitForIdle()
    }
}
