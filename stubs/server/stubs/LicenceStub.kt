// Stand-in for the licence server and the update manifest, part of StubServer.
package stubs

import com.sun.net.httpserver.HttpServer
import java.io.File

object LicenceStub {
    fun register(server: HttpServer, updates: File) {
    }
}
