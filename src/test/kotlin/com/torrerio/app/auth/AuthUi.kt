package com.torrerio.app.auth

import androidx.compose.ui.test.ComposeTimeoutException
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isToggleable
import androidx.compose.ui.test.junit4.AndroidComposeTestRule
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import com.torrerio.shared.i18n.Strings
import com.torrerio.shared.repository.TokenStore
import com.torrerio.testing.Stubs
import org.koin.java.KoinJavaComponent
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowToast

/** UI steps the auth and purchase job tests share; texts are read through the app's string tables. */
class AuthUi(private val rule: AndroidComposeTestRule<*, *>) {
    fun t(key: String) = Strings.t(key)

    /** Waits for [ok]; on time-out the failure names the last toast, which is where the app reports errors. */
    private fun until(what: String, ms: Long, ok: () -> Boolean) = try {
        // Replies resume on the main looper; run what they posted even while a spinner keeps Compose busy.
        rule.waitUntil(ms) { ShadowLooper.idleMainLooper(); ok() }
    } catch (e: ComposeTimeoutException) {
        throw AssertionError("$what (last toast: ${ShadowToast.getTextOfLatestToast()})", e)
    }

    fun waitFor(text: String, ms: Long = 10_000) =
        until("no \"$text\"", ms) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    fun gone(text: String, ms: Long = 10_000) =
        until("still \"$text\"", ms) { rule.onAllNodes(hasText(text, substring = true)).fetchSemanticsNodes().isEmpty() }

    fun waitToast(text: String, ms: Long = 10_000) = until("no toast \"$text\"", ms) { ShadowToast.getTextOfLatestToast() == text }

    fun tap(text: String) {
        until("no \"$text\" to tap", 10_000) { rule.onAllNodes(hasText(text)).fetchSemanticsNodes().isNotEmpty() }
        rule.onNodeWithText(text).apply { runCatching { performScrollTo() } }.performClick()
    }

    /** Types into the field whose placeholder is [placeholder]. */
    fun type(placeholder: String, value: String) =
        rule.onNode(hasSetTextAction() and hasText(placeholder)).performScrollTo().performTextInput(value)

    fun token(): String? = KoinJavaComponent.get<TokenStore>(TokenStore::class.java).token()

    fun signIn(email: String, password: String) {
        waitFor(t("login_title"))
        type(t("login_account_ph"), email)
        type(t("login_pass_ph"), password)
        tap(t("sign_in_cta"))
    }

    /** From sign-in through sign-up to the email-code screen. */
    fun signUp(email: String, password: String = "Passw0rd1") {
        tap(t("create_account_link"))
        waitFor(t("signup_title"))
        type(t("you_example_email"), email)
        type(t("signup_pass_ph"), password)
        type(t("confirm_password_ph"), password)
        rule.onNode(isToggleable()).performScrollTo().performClick()
        tap(t("create_account_cta"))
    }

    /** Sign-up, the email code and the profile: ends on the number-type screen ("choose"). */
    fun signUpToChoose(email: String, first: String = "Ana", last: String = "Lima") {
        signUp(email)
        waitFor(t("otp_title"))
        rule.onNode(hasSetTextAction()).performTextInput(Stubs.emailCode(email))
        tap(t("otp_verify_cta"))
        waitFor(t("complete_profile_title"))
        type(t("first_name_ph"), first)
        type(t("last_name_ph"), last)
        tap(t("continue_to_plans"))
        waitFor(t("add_a_number"))
    }
}
