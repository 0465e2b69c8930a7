/*
 * Two tests run the shared layer inside Robolectric. The first writes settings to
 * SharedPreferences before initKoin runs, resolves the repositories from the graph, and checks
 * that language, translation and time zone took those saved values. The second starts a JDK
 * HttpServer with two canned JSON routes and points initKoin at it through baseUrl. It then saves
 * a token and checks three things: a 200 body parses, the token is sent as a Bearer header, and a
 * 401 raises TorreRioApiException carrying that status.
 */
package com.torrerio.shared

import android.app.Application
import android.content.Context
import com.sun.net.httpserver.HttpServer
import com.torrerio.shared.di.initKoin
import com.torrerio.shared.i18n.AppTimeZone
import com.torrerio.shared.i18n.Lang
import com.torrerio.shared.i18n.Strings
import com.torrerio.shared.model.User
import com.torrerio.shared.network.LoginRequest
import com.torrerio.shared.network.TorreRioApi
import com.torrerio.shared.network.TorreRioApiException
import com.torrerio.shared.repository.AccountRepository
import com.torrerio.shared.repository.AuthRepository
import com.torrerio.shared.repository.ContactsRepository
import com.torrerio.shared.repository.LineRepository
import com.torrerio.shared.repository.MessageRepository
import com.torrerio.shared.repository.NumberExtrasRepository
import com.torrerio.shared.repository.NumberRepository
import com.torrerio.shared.repository.PaymentsRepository
import com.torrerio.shared.repository.SipRepository
import com.torrerio.shared.repository.SmsRepository
import com.torrerio.shared.repository.SupportRepository
import com.torrerio.shared.repository.TokenStore
import com.torrerio.shared.repository.VoiceRepository
import java.net.InetSocketAddress
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The shared layer as initKoin joins it: the Koin graph, saved settings, and TorreRioApi over HTTP. */
@RunWith(RobolectricTestRunner::class)
@Config(application = Application::class)
class SharedLayerTest {
    private val ctx: Context get() = RuntimeEnvironment.getApplication()

    @After
    fun tearDown() {
        // Ends the global Koin context after every test, so the next test's initKoin builds its
        // graph afresh.
        stopKoin()
    }

    @Test
    fun initKoinBuildsGraphAndBindsSavedSettings() {
        // commit() writes synchronously, so both values are stored before initKoin reads them on
        // the next line.
        ctx.getSharedPreferences("torrerio_secure", Context.MODE_PRIVATE).edit()
            .putString("torrerio.lang", "zh").putString("app_time_zone", "Asia/Tokyo").commit()
        val koin = initKoin(ctx).koin
        // Resolving each of the twelve classes by KClass makes the test fail if any binding is
        // missing or its construction throws.
        listOf(
            AuthRepository::class, NumberRepository::class, MessageRepository::class, SipRepository::class,
            LineRepository::class, ContactsRepository::class, VoiceRepository::class, SmsRepository::class,
            AccountRepository::class, NumberExtrasRepository::class, PaymentsRepository::class, SupportRepository::class,
        ).forEach { koin.get<Any>(it) }
        // The saved "zh" must come back as Lang.ZH, and the lookup below must then use the Chinese
        // table.
        assertEquals(Lang.ZH, Strings.lang.value)
        assertEquals("登录", Strings.t("sign_in"))
        assertEquals("Asia/Tokyo", AppTimeZone.picked.value)
    }

    @Test
    fun apiParsesSuccessRaisesOnFailureAndSendsStoredToken() {
        // Holds only the headers of the latest request; each request overwrites it, so header
        // checks must run before the next call.
        val seen = mutableMapOf<String, String?>()
        // Port 0 lets the OS pick a free port, which is read back on the initKoin line.
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", 0), 0)
        // Each context answers every request under its path with the same status and body.
        fun reply(path: String, status: Int, json: String) = server.createContext(path) { ex ->
            seen["auth"] = ex.requestHeaders.getFirst("Authorization")
            seen["net"] = ex.requestHeaders.getFirst("X-Network")
            val bytes = json.toByteArray()
            ex.responseHeaders.add("Content-Type", "application/json")
            // The length is the byte count, not the string length, so the declared size matches
            // what is written.
            ex.sendResponseHeaders(status, bytes.size.toLong())
            // Closing the body finishes the exchange.
            ex.responseBody.use { it.write(bytes) }
        }
        reply("/api/app/lines", 200, """{"success":true,"lines":[{"oid":7,"number":"+15555550123","extra":1}]}""")
        reply("/api/auth/login", 401, """{"success":false,"code":"denied"}""")
        server.start()
        try {
            val koin = initKoin(ctx, baseUrl = "http://127.0.0.1:${server.address.port}").koin
            // The API must send this saved token as "Bearer tok-1" on the next request.
            koin.get<TokenStore>().save("tok-1", User("u1", "a@b.example", "A", "B", "A B", "starter", true))
            val api = koin.get<TorreRioApi>()

            val lines = runBlocking { api.appLines() }
            assertEquals(7L, lines.lines.single().oid)
            assertEquals("Bearer tok-1", seen["auth"])
            // No network label is known off-device, so X-Network is left off.
            assertNull(seen["net"])
            // currentUser comes from the same TokenStore entry saved above, so its id is u1.
            assertEquals("u1", koin.get<AuthRepository>().currentUser()?.id)

            // runBlocking rethrows the exception from login inside the lambda, so assertThrows
            // sees it.
            val e = assertThrows(TorreRioApiException::class.java) {
                runBlocking { api.login(LoginRequest("a@b.example", "wrong")) }
            }
            assertEquals(401, e.status)
        } finally {
            // Kept in finally so the port is freed even when an assertion fails.
            server.stop(0)
        }
    }
}
