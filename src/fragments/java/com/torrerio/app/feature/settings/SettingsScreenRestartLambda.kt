/*
 * Holds every argument of one settings-screen call and, when invoked with a Composer and a force
 * value, passes all of them plus those two to settingsScreenLambda and returns its result. Because
 * it implements the (Composer, Int) -> Any? function type, it can be stored and called again later
 * with a fresh composer.
 */
package com.torrerio.app.feature.settings

import androidx.compose.runtime.Composer

/** Forwards the captured settings-screen arguments to [settingsScreenLambda]. */
class SettingsScreenRestartLambda(
    private val firstCallback: () -> Unit,
    private val secondCallback: () -> Unit,
    private val thirdCallback: () -> Unit,
    private val fourthCallback: () -> Unit,
    private val fifthCallback: () -> Unit,
    private val sixthCallback: () -> Unit,
    private val seventhCallback: () -> Unit,
    private val eighthCallback: () -> Unit,
    private val ninthCallback: () -> Unit,
    private val tenthCallback: () -> Unit,
    private val viewModel: SettingsViewModel,
    private val changed: Int,
    private val changed1: Int,
    private val defaultMask: Int,
) : (Composer, Int) -> Any? {

    /**
     * The order of the arguments must match settingsScreenLambda's parameters exactly: all ten
     * callbacks share one type, so a swap would still compile but wire the wrong action.
     */
    override fun invoke(composer: Composer, force: Int): Any? {
        return settingsScreenLambda(
            firstCallback, secondCallback, thirdCallback, fourthCallback, fifthCallback,
            sixthCallback, seventhCallback, eighthCallback, ninthCallback, tenthCallback,
            viewModel, changed, changed1, defaultMask, composer, force
        )
    }
}
