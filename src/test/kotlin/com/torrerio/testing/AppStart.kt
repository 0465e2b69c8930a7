package com.torrerio.testing

import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.isRoot
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.test.core.app.ActivityScenario
import com.torrerio.app.MainActivity
import com.torrerio.shared.repository.AuthRepository
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.koin.java.KoinJavaComponent
import org.robolectric.RobolectricTestRunner

/**
 * The README's start command (not part of the test suite: surefire's default includes skip this name).
 * Starts the stand-ins from stubs/, launches the app from its own MainActivity under Robolectric and prints the
 * texts of the first screen. `-Dstart.signedIn=true` registers an account on the REST stand-in and signs in first.
 */
@RunWith(RobolectricTestRunner::class)
class AppStart {
    @get:Rule val compose = createEmptyComposeRule()

    @After fun tearDown() { stopKoin() }

    @Test fun start() {
        println("REST stand-in at " + Stubs.start())
        if (System.getProperty("start.signedIn") == "true") {
            val acc = Stubs.register()
            runBlocking { KoinJavaComponent.get<AuthRepository>(AuthRepository::class.java).login(acc.email, acc.password).getOrThrow() }
            println("signed in as ${acc.email}, number ${acc.numbers.firstOrNull()}")
        }
        ActivityScenario.launch(MainActivity::class.java).use {
            compose.waitForIdle()
            val texts = compose.onAllNodes(isRoot()).fetchSemanticsNodes().flatMap { root ->
                generateSequence(listOf(root)) { level -> level.flatMap { it.children }.ifEmpty { null } }.flatten()
                    .flatMap { it.config.getOrNull(SemanticsProperties.Text).orEmpty().map { t -> t.text } }
            }
            println("First screen shows:")
            texts.filter { it.isNotBlank() }.forEach { println("  $it") }
        }
    }
}
