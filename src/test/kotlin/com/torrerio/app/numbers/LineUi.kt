package com.torrerio.app.numbers

import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.SemanticsNodeInteraction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.torrerio.app.auth.AuthUi
import com.torrerio.shared.i18n.Strings
import com.torrerio.testing.Stubs
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.robolectric.shadows.ShadowToast

/** Steps the numbers and account job tests share: sign-in to Settings, taps, server reads. */
class LineUi(private val rule: AndroidComposeTestRule<*, *>) {
    val auth = AuthUi(rule)
    fun t(key: String) = Strings.t(key)

    /** Taps the one node showing exactly [text], scrolling to it when it sits in a scrolling list. */
    fun tap(text: String) {
        auth.waitFor(text)
        click(rule.onNode(hasText(text)))
    }

    /** Taps the button showing [text] inside the open dialog. */
    fun tapInDialog(text: String) {
        auth.waitFor(text)
        click(rule.onNode(hasText(text) and hasAnyAncestor(isDialog())))
    }

    fun click(n: SemanticsNodeInteraction) {
        runCatching { n.performScrollTo() }
        n.performClick()
    }

    /** Registers an account with [numbers] numbers, signs it in from MainActivity and opens Settings. */
    fun signInToSettings(numbers: Int = 1, before: (Stubs.Account) -> Unit = {}): Stubs.Account {
        val acc = Stubs.register(numbers = numbers)
        before(acc)
        auth.signIn(acc.email, acc.password)
        if (numbers > 1) {
            auth.waitFor(t("line_pick_title"))
            tap(t("line_use"))
        }
        auth.gone(t("login_title"))
        tap(t("nav_settings"))
        return acc
    }

    /** Settings → Account: the profile screen. */
    fun openProfile(numbers: Int = 1, before: (Stubs.Account) -> Unit = {}) = signInToSettings(numbers, before).also {
        tap(t("account"))
        auth.waitFor(t("profile_plan_account"))
    }

    /** Settings → My Numbers. */
    fun openNumbers(numbers: Int = 1) = signInToSettings(numbers).also {
        tap(t("settings_my_numbers"))
        auth.waitFor(t("existing_numbers"))
    }

    /** The account's numbers as the server lists them (lease_id, e164, display_number...). */
    fun numbers(): List<JsonObject> = Stubs.get("/api/mobile/my-numbers", auth.token())["numbers"]!!.jsonArray.map { it.jsonObject }

    /** Waits for [cond], idling the app between checks so coroutines resumed off the network run. */
    fun waitUntil(ms: Long = 10_000, cond: () -> Boolean) = rule.waitUntil(ms) { rule.waitForIdle(); cond() }

    /** Lets a screen's first load from the server land (about a second) before the test edits it. */
    fun settle() = repeat(20) { rule.waitForIdle(); Thread.sleep(50) }

    fun waitToast(text: String) = try {
        waitUntil { ShadowToast.getTextOfLatestToast() == text }
    } catch (e: ComposeTimeoutException) {
        throw AssertionError("no toast \"$text\" (last toast: ${ShadowToast.getTextOfLatestToast()})", e)
    }

    /** Types into the field whose placeholder is [placeholder], in a scrolling screen or a dialog. */
    fun type(placeholder: String, value: String) {
        auth.waitFor(placeholder)
        val n = rule.onNode(hasSetTextAction() and hasText(placeholder))
        runCatching { n.performScrollTo() }
        n.performTextInput(value)
    }
}

/** A string field of a server JSON object. */
fun JsonObject.str(key: String) = this[key]!!.jsonPrimitive.content
