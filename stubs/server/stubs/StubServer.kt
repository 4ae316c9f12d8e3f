// Stand-in for the online services Utter reaches (the AI services, the licence server and the
// update manifest), which can't be had here. One small HTTP server on 127.0.0.1; the app reaches it
// through its own settings. Start it with the README's command, or from a test with start().
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.File
import java.net.InetSocketAddress

object StubServer {
    /** Starts the server on [port] (0 = any free port); [updates] is the folder the update manifest is served from. */
    fun start(port: Int = 0, updates: File = File("stubs/updates")): HttpServer {
        val server = HttpServer.create(InetSocketAddress("127.0.0.1", port), 0)
        AiStub.register(server)
        LicenceStub.register(server, updates)
        server.start()
        return server
    }
}

fun main(args: Array<String>) {
    val server = StubServer.start(args.firstOrNull()?.toInt() ?: 8765)
    println("Stand-in server on http://127.0.0.1:${server.address.port}")
}
