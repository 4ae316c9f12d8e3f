// Stand-in for the licence server (activation, devices, sync) and the update manifest, part of
// StubServer. It holds no licences, so it refuses every key and every token, as the real server
// refuses an unknown one. The update manifest and the file it names are served from a folder.
package stubs

import com.sun.net.httpserver.HttpExchange
import com.sun.net.httpserver.HttpServer
import java.io.File
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.contentOrNull

object LicenceStub {
    /** Token calls that read: they answer 200 with a status that isn't "active". */
    private val READS = setOf("/api/license/devices", "/api/license/check", "/api/sync/pull")

    /** Token calls that change something: they answer 403 "not_active". */
    private val WRITES = setOf("/api/license/deactivate", "/api/license/release", "/api/sync/push", "/api/sync/delete")

    fun register(server: HttpServer, updates: File) {
        server.createContext("/api/") { ex ->
            val path = ex.requestURI.path
            val body = runCatching {
                Json.parseToJsonElement(ex.requestBody.readBytes().decodeToString()) as JsonObject
            }.getOrNull()
            fun field(k: String) = (body?.get(k) as? JsonPrimitive)?.contentOrNull.orEmpty()
            when {
                ex.requestMethod != "POST" -> reply(ex, 405, """{"error":"bad_request"}""")
                path == "/api/license/activate" ->
                    if (field("key").isBlank() || field("device").isBlank()) reply(ex, 400, """{"error":"bad_request"}""")
                    else reply(ex, 404, """{"error":"unknown_key"}""")
                path !in READS && path !in WRITES -> reply(ex, 404, """{"error":"not_found"}""")
                field("token").isBlank() -> reply(ex, 400, """{"error":"bad_request"}""")
                path in READS -> reply(ex, 200, """{"status":"not_active"}""")
                else -> reply(ex, 403, """{"error":"not_active"}""")
            }
        }
        server.createContext("/updates/") { ex ->
            val name = ex.requestURI.path.removePrefix("/updates/")
            val file = File(updates, name)
            when {
                name.isEmpty() || name.contains("..") || !file.isFile -> reply(ex, 404, """{"error":"not_found"}""")
                name.endsWith(".json") -> {
                    // A relative "url" in the manifest names a file in this folder; it goes out
                    // absolute, on this server's own address.
                    val manifest = Json.parseToJsonElement(file.readText()) as JsonObject
                    val url = (manifest["url"] as? JsonPrimitive)?.contentOrNull.orEmpty()
                    val base = "http://${ex.requestHeaders.getFirst("Host")}/updates/"
                    val out = if (url.isEmpty() || url.contains("://")) manifest
                        else JsonObject(manifest + ("url" to JsonPrimitive(base + url)))
                    reply(ex, 200, out.toString())
                }
                else -> reply(ex, 200, file.readBytes(), "application/vnd.android.package-archive")
            }
        }
    }

    private fun reply(ex: HttpExchange, code: Int, text: String) = reply(ex, code, text.toByteArray(), "application/json")

    private fun reply(ex: HttpExchange, code: Int, bytes: ByteArray, type: String) {
        ex.responseHeaders.add("Content-Type", type)
        ex.sendResponseHeaders(code, bytes.size.toLong())
        ex.responseBody.use { it.write(bytes) }
    }
}
