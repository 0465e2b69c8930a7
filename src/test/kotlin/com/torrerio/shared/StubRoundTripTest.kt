package com.torrerio.shared

import android.app.Application
import androidx.test.core.app.ApplicationProvider
import com.torrerio.shared.di.initKoin
import com.torrerio.shared.network.LoginRequest
import com.torrerio.shared.network.TorreRioApi
import com.torrerio.shared.repository.AuthRepository
import com.torrerio.shared.repository.MessageRepository
import com.torrerio.shared.repository.NumberRepository
import com.torrerio.shared.repository.SmsRepository
import com.torrerio.testing.Stubs
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.Koin
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The shared layer's repositories, as the Koin graph joins them, against the REST stand-in. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class StubRoundTripTest {
    private lateinit var koin: Koin

    @Before
    fun setUp() {
        Stubs.start()
        koin = initKoin(ApplicationProvider.getApplicationContext()).koin
    }

    @After
    fun tearDown() {
        stopKoin()
    }

    @Test
    fun signInListNumbersAndSendAnSmsThatShowsInTheThread() = runBlocking {
        // Each register call makes a new account with one number by default.
        val me = Stubs.register()
        val friend = Stubs.register()
        assertEquals(me.email, koin.get<AuthRepository>().login(me.email, me.password).getOrThrow().email)
        assertEquals(me.numbers, koin.get<NumberRepository>().myNumbers().getOrThrow().map { it.e164 })

        koin.get<SmsRepository>().send(me.numbers[0], friend.numbers[0], "Hello from the round trip").getOrThrow()

        // Read back with the two numbers in the opposite order to send. The accounts are new, so
        // the thread should hold only this one text.
        val thread = koin.get<MessageRepository>().thread(friend.numbers[0], me.numbers[0]).getOrThrow()
        assertEquals(listOf("Hello from the round trip"), thread.map { it.body })
    }

    @Test
    fun aWrongPasswordIsRefusedWithItsCode() = runBlocking {
        val me = Stubs.register()
        // TorreRioApi.login hands back the refusal with its wrong_password code.
        // AuthRepository.login with the same credentials gives a failed Result instead.
        assertEquals("wrong_password", koin.get<TorreRioApi>().login(LoginRequest(me.email, "not-the-password")).code)
        assertTrue(koin.get<AuthRepository>().login(me.email, "not-the-password").isFailure)
    }
}
