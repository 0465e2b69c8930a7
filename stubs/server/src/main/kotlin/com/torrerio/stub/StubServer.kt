// Stand-in for the app's REST server (and, in Sip.kt, its SIP-over-WebSocket server): starts standalone
// from main() or in-process from tests, keeps everything in memory.
package com.torrerio.stub

import io.ktor.serialization.kotlinx.json.json
import io.ktor.server.application.install
import io.ktor.server.cio.CIO
import io.ktor.server.engine.EmbeddedServer
import io.ktor.server.engine.embeddedServer
import io.ktor.server.plugins.contentnegotiation.ContentNegotiation
import io.ktor.server.routing.routing
import io.ktor.server.websocket.WebSockets
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.sync.withLock
import kotlinx.serialization.json.Json

class StubServer private constructor(val store: Store, val sip: SipStub, private val server: EmbeddedServer<*, *>, val port: Int) {
    /** What the app's `torrerio.api` setting should hold to talk to this server. */
    val baseUrl get() = "http://127.0.0.1:$port"

    fun stop() = server.stop(100, 1000)

    /** Runs [block] on the state under the server's lock (the in-process form of the /stub/ control paths). */
    fun <T> control(block: Store.() -> T): T = runBlocking { lock.withLock { store.block() } }

    companion object {
        val json = Json { encodeDefaults = true; ignoreUnknownKeys = true; isLenient = true }

        /** Starts on [port] (0 = a free one) and returns once it listens. */
        fun start(port: Int = 0, host: String = "127.0.0.1", autoAnswerMs: Long? = null): StubServer {
            val store = Store()
            val sip = SipStub(store, autoAnswerMs)
            val server = embeddedServer(CIO, port = port, host = host) {
                install(ContentNegotiation) { json(json) }
                install(WebSockets)
                routing {
                    restRoutes(store)
                    controlRoutes(store, sip)
                    sip.route(this)
                }
            }.start(wait = false)
            val bound = runBlocking { server.engine.resolvedConnectors().first().port }
            return StubServer(store, sip, server, bound)
        }
    }
}

/** `--port N` (default 8080), `--host H` (default 127.0.0.1), `--auto-answer MS` (the far end answers the app's calls after MS, default 2000; 0 = only when told). */
fun main(args: Array<String>) {
    fun opt(name: String) = args.indexOf(name).takeIf { it >= 0 }?.let { args.getOrNull(it + 1) }
    val auto = (opt("--auto-answer")?.toLong() ?: 2000L).takeIf { it > 0 }
    val stub = StubServer.start(opt("--port")?.toInt() ?: 8080, opt("--host") ?: "127.0.0.1", auto)
    println("TorreRio stand-in server listening on http://${opt("--host") ?: "127.0.0.1"}:${stub.port} (SIP: ws://…:${stub.port}/sip)")
    Thread.currentThread().join()
}
