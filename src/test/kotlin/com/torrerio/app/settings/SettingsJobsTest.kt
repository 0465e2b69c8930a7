/*
 * Robolectric tests for the Settings tab and its screens: switching the current number, signing
 * out, language, time zone, ringtone, usage per line, a group's default number and the one-time
 * SMS rules dialog. Each test signs in a freshly registered account through JobUi, acts on the
 * screen, then checks the Stubs server (lines, groups) or the app's shared state (Strings,
 * AppTimeZone, Ringtones). restore puts language and time zone back to following the system,
 * because these objects keep their values after the activity ends.
 */
package com.torrerio.app.settings

import androidx.compose.ui.test.hasScrollToNodeAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createAndroidComposeRule
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.torrerio.app.MainActivity
import com.torrerio.app.calling.Ringtones
import com.torrerio.app.ui.components.zoneName
import com.torrerio.shared.i18n.AppTimeZone
import com.torrerio.shared.i18n.Lang
import com.torrerio.shared.i18n.Strings
import com.torrerio.shared.repository.formatUs
import com.torrerio.testing.Stubs
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.jsonArray
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.jsonPrimitive
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.BeforeClass
import org.junit.Rule
import org.koin.core.context.stopKoin
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.time.Instant
import java.time.ZoneId
import java.util.Locale

/** Jobs on the Settings tab and the screens it opens, from MainActivity against the stand-ins. */
@RunWith(RobolectricTestRunner::class)
class SettingsJobsTest {
    companion object { @JvmStatic @BeforeClass fun stubs() { Stubs.start() } }

    @get:Rule val rule = createAndroidComposeRule<MainActivity>()
    private val ui = JobUi(rule)

    @After fun restore() {
        // The JVM's default locale tag is handed back so later tests see the system language
        // again.
        Strings.followSystem(Locale.getDefault().toLanguageTag())
        AppTimeZone.followPhone()
        stopKoin()
    }

    private fun lines(token: String?) = Stubs.get("/api/app/lines", token)

    /**
     * Returns the number of the first line marked current; first throws if none is marked.
     */
    private fun current(token: String?) =
        lines(token)["lines"]!!.jsonArray.map { it.jsonObject }.first { it["current"]!!.jsonPrimitive.content == "true" }["number"]!!.jsonPrimitive.content

    @Test fun switchCurrentNumberThenSignOut() {
        // With two numbers, sign-in shows the number picker, confirmed with line_use.
        val acc = Stubs.register(numbers = 2)
        ui.signIn(acc, "line_use")
        val token = ui.auth.token()
        // The number to switch to is whichever of the two is not current on the server.
        val other = acc.numbers.first { it != current(token) }
        ui.settingsRow("lite_current_number")
        ui.inDialog(formatUs(other))
        ui.inDialog(ui.t("line_use"))
        // Polls the server until the chosen number is current.
        ui.until(10_000) { current(token) == other }
        ui.waitFor(formatUs(other))

        ui.settingsRow("sign_out")
        ui.inDialog(ui.t("sign_out"))
        ui.waitFor(ui.t("login_title"))
        // After signing out no token may be left.
        assertNull(ui.auth.token())
    }

    @Test fun languageSwitchChangesTexts() {
        ui.signIn(Stubs.register())
        ui.settingsRow("lang_title")
        // Picking Chinese changes Strings.lang at once, so t returns Chinese texts from here on.
        ui.press(Lang.ZH.label)
        assertEquals(Lang.ZH, Strings.lang.value)
        ui.waitFor(Strings.t("lang_title")) // now the Chinese title
        // The "system" choice is looked up after the switch, so its Chinese label is the one
        // tapped.
        ui.press(Strings.t("lang_system"))
        assertEquals(true, Strings.followSystem.value)
    }

    @Test fun pickTimeZoneThenFollowPhone() {
        ui.signIn(Stubs.register())
        ui.settingsRow("tz_title")
        rule.onNode(hasSetTextAction()).performTextInput("Tokyo")
        // The expected label is built for the current instant with the same zoneName function the
        // tests import.
        val tokyo = zoneName(ZoneId.of("Asia/Tokyo"), Instant.now())
        ui.auth.waitFor(tokyo, 60_000) // the search index is built off the main thread first
        ui.tap(tokyo)
        ui.until(5_000) { AppTimeZone.picked.value == "Asia/Tokyo" }
        ui.back()
        // The marker is matched trimmed of surrounding whitespace.
        ui.waitFor(ui.t("tz_mark_set").trim())
        ui.settingsRow("tz_title")
        ui.tap(ui.t("tz_system"))
        // Following the phone clears the picked zone.
        assertNull(AppTimeZone.picked.value)
    }

    @Test fun pickRingtone() {
        ui.signIn(Stubs.register())
        ui.settingsRow("settings_ringtone")
        ui.tap(ui.t("ring_chime"))
        // The choice is read from the app's ringtone store, and the Settings row must show the
        // chime label afterwards.
        assertEquals("chime", Ringtones.choice(ApplicationProvider.getApplicationContext()))
        ui.back()
        ui.waitFor(ui.t("ring_chime"))
    }

    /**
     * Two numbers put into a group named "Team", so sign-in offers the group and confirms it with
     * group_use.
     */
    private fun groupAccount(): Stubs.Account =
        Stubs.register(numbers = 2).also { Stubs.group(it.email, "Team", it.numbers) }

    @Test fun usagePerLine() {
        val acc = groupAccount()
        ui.signIn(acc, "group_use")
        ui.settingsRow("lite_usage_title")
        // The usage total's {n} is filled with 2, the number of lines in the group.
        ui.waitFor(ui.t("usage_total").replace("{n}", "2"))
        // One card per line, each with its call and text meters.
        acc.numbers.forEach { rule.onNode(hasScrollToNodeAction()).performScrollToNode(hasText(formatUs(it))) }
    }

    /**
     * Members of the first group on the server; first throws when there is no group.
     */
    private fun members(token: String?): List<JsonObject> =
        lines(token)["groups"]!!.jsonArray.first().jsonObject["members"]!!.jsonArray.map { it.jsonObject }

    @Test fun setGroupDefaultNumber() {
        val acc = groupAccount()
        ui.signIn(acc, "group_use")
        val token = ui.auth.token()
        // Picks a member that is not the default yet, so the change can be seen.
        val other = members(token).first { it["is_default"]!!.jsonPrimitive.content == "false" }["number"]!!.jsonPrimitive.content
        ui.settingsRow("group_default")
        ui.inDialog(formatUs(other))
        ui.auth.waitToast(ui.t("group_default_done"))
        val now = members(token).first { it["is_default"]!!.jsonPrimitive.content == "true" }["number"]!!.jsonPrimitive.content
        // After the toast, the member marked default on the server must be the one picked.
        assertEquals(other, now)
    }

    @Test fun smsRulesOnceThenMessages() {
        ui.signIn(Stubs.register())
        ui.tab("nav_messages")
        ui.waitFor(ui.t("sms_rules_body"))
        // No visible text may contain "sms_rules_", which would mean a key was shown untranslated.
        assertEquals(0, rule.onAllNodes(hasText("sms_rules_", substring = true)).fetchSemanticsNodes().size) // no raw key
        ui.inDialog(ui.t("sms_rules_agree"))
        ui.gone(ui.t("sms_rules_title"))
        ui.waitFor(ui.t("lite_search_msgs"))
        // Leaving and coming back to Messages must not show the rules again.
        ui.tab("nav_keypad")
        ui.tab("nav_messages")
        ui.waitFor(ui.t("lite_search_msgs"))
        assertEquals(0, rule.onAllNodes(hasText(ui.t("sms_rules_title"))).fetchSemanticsNodes().size)
    }
}
