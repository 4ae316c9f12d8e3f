/*
 * Wraps the licensing and sync endpoints of a remote service as blocking JSON POST calls. Every
 * public method builds a JsonObject body, sends it through the private post helper and maps the
 * status code and "error" field of the reply to its own result type. The helper returns null for
 * any transport failure, and each method turns that into its own unreachable outcome. The only
 * shared state is the base URL supplier, which is read again on every request; activate yields the
 * token that the other calls take.
 */
package com.dalteria.utter.core

import java.net.HttpURLConnection
import java.net.URL
import java.time.Instant
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.intOrNull

/**
 * HTTP client for the Utter licensing API. Plain HttpURLConnection + kotlinx-serialization.
 * All calls are blocking and network-touching — invoke them off the UI thread.
 */
class LicenseApi(private val baseUrl: () -> String) {

    /**
     * Wraps a fixed string in a lambda, so the endpoint for this instance never changes.
     */
    constructor(baseUrl: String) : this({ baseUrl })

    /**
     * Pairs the HTTP status with the parsed body. The body is an empty object when the reply had
     * no JSON object, so field lookups give null instead of throwing.
     */
    private class Reply(val code: Int, val body: JsonObject)

    /**
     * runCatching turns a malformed URL, a timeout or an IO error into null. HTTP error statuses
     * are not failures here: they come back as a Reply.
     */
    private fun post(path: String, body: JsonObject): Reply? = runCatching {
        /**
         * Paths begin with '/', so a trailing slash on baseUrl is dropped to avoid "//". The base is
         * read on every call, so a changed endpoint setting takes effect at once.
         */
        val conn = URL(baseUrl().trimEnd('/') + path).openConnection() as HttpURLConnection
        try {
            conn.requestMethod = "POST"
            // Timeouts are in milliseconds: 10 s to connect and 15 s to read.
            conn.connectTimeout = 10_000
            conn.readTimeout = 15_000
            conn.doOutput = true
            conn.setRequestProperty("Content-Type", "application/json")
            conn.setRequestProperty("Accept", "application/json")
            // The body must be written before responseCode is read, because reading the code sends
            // the request.
            conn.outputStream.use { it.write(body.toString().toByteArray(Charsets.UTF_8)) }
            val code = conn.responseCode
            // For a status of 400 or more the body is on errorStream, since inputStream throws
            // there. A null errorStream leaves text null, and parsing "" then fails, which gives
            // the empty object.
            val text = (if (code < 400) conn.inputStream else conn.errorStream)
                ?.bufferedReader()?.use { it.readText() }
            // The cast fails for a top-level array or primitive, so "[]" also becomes an empty
            // object.
            Reply(code, runCatching { Json.parseToJsonElement(text ?: "") as JsonObject }
                .getOrElse { JsonObject(emptyMap()) })
        } finally {
            // Runs even when reading throws, so the connection is released on every path.
            conn.disconnect()
        }
    }.getOrNull()

    /**
     * POST /api/license/activate. On success returns the signed token paired with Ok; a missing or
     * blank token gives BadToken. An unreachable server gives Network.
     */
    fun activate(
        key: String,
        platform: LicensePlatform,
        device: String,
        deviceName: String,
    ): Pair<String?, ActivateResult> {
        val reply = post(
            "/api/license/activate",
            JsonObject(
                mapOf(
                    "app" to JsonPrimitive("utter"),
                    "key" to JsonPrimitive(key),
                    "platform" to JsonPrimitive(platform.id),
                    "device" to JsonPrimitive(device),
                    "deviceName" to JsonPrimitive(deviceName),
                ),
            ),
        ) ?: return null to ActivateResult.Network
        val error = reply.body.str("error")
        return if (reply.code == 200) {
            val token = reply.body.str("token")
            if (token.isNullOrBlank()) null to ActivateResult.BadToken else token to ActivateResult.Ok
        } else {
            null to when {
                // Any 5xx maps to Network whatever the error field says. Unknown error strings
                // also end in Network.
                reply.code >= 500 -> ActivateResult.Network
                error == "bad_request" -> ActivateResult.BadRequest
                error == "unknown_key" -> ActivateResult.UnknownKey
                error == "wrong_app" -> ActivateResult.WrongApp
                // Unrecognised platform names are dropped by mapNotNull, and a missing array gives
                // an empty list.
                error == "wrong_platform" -> ActivateResult.WrongPlatform(
                    (reply.body["platforms"] as? JsonArray)
                        ?.mapNotNull { LicensePlatform.from((it as? JsonPrimitive)?.contentOrNull) }.orEmpty(),
                )
                // Falls back to 3 when "limit" is absent or not an integer.
                error == "device_limit" -> ActivateResult.DeviceLimit(
                    (reply.body["limit"] as? JsonPrimitive)?.intOrNull ?: 3,
                )
                error == "disabled" -> ActivateResult.Disabled
                else -> ActivateResult.Network
            }
        }
    }

    /** POST /api/license/deactivate — best-effort, false if unreachable. */
    fun deactivate(token: String): Boolean =
        post("/api/license/deactivate", JsonObject(mapOf("token" to JsonPrimitive(token))))
            ?.code == 200

    /** POST /api/license/devices — null if unreachable or the license is not active. */
    fun devices(token: String): LicenseDevices? {
        val reply = post("/api/license/devices", JsonObject(mapOf("token" to JsonPrimitive(token))))
            ?: return null
        // A non-active license returns the same null as an unreachable server, so callers cannot
        // tell them apart.
        if (reply.code != 200 || reply.body.str("status") != "active") return null
        return LicenseDevices(
            limit = (reply.body["limit"] as? JsonPrimitive)?.intOrNull ?: 3,
            platforms = (reply.body["platforms"] as? JsonArray)
                ?.mapNotNull { LicensePlatform.from((it as? JsonPrimitive)?.contentOrNull) }.orEmpty(),
            devices = (reply.body["devices"] as? JsonArray)?.mapNotNull {
                // An entry is skipped when it is not an object, lacks an id or names an unknown
                // platform. A blank name becomes "Unnamed device" and a missing lastSeen becomes
                // "".
                val o = it as? JsonObject ?: return@mapNotNull null
                LicenseDevice(
                    id = o.str("id") ?: return@mapNotNull null,
                    platform = LicensePlatform.from(o.str("platform"))
                        ?: return@mapNotNull null,
                    name = o.str("name")?.ifBlank { null } ?: "Unnamed device",
                    thisDevice = (o["thisDevice"] as? JsonPrimitive)?.booleanOrNull ?: false,
                    lastSeen = o.str("lastSeen").orEmpty(),
                )
            }.orEmpty(),
        )
    }

    /** POST /api/license/release — distinguishes not-found/not-active from other failures. */
    fun release(token: String, id: String): ReleaseResult {
        val reply = post(
            "/api/license/release",
            JsonObject(mapOf("token" to JsonPrimitive(token), "id" to JsonPrimitive(id))),
        ) ?: return ReleaseResult.NETWORK
        // 200 is checked first. Any other code with an unlisted error, including 5xx, becomes
        // NETWORK.
        return when {
            reply.code == 200 -> ReleaseResult.OK
            reply.body.str("error") == "not_found" -> ReleaseResult.NOT_FOUND
            reply.body.str("error") == "not_active" -> ReleaseResult.NOT_ACTIVE
            else -> ReleaseResult.NETWORK
        }
    }

    /** POST /api/sync/pull. null = request failed; any status other than "active" = inactive license. */
    fun syncPull(token: String, keyHash: String? = null): SyncPull? {
        val body = buildMap<String, JsonElement> {
            put("token", JsonPrimitive(token))
            // With no hash the field is left out entirely rather than sent as JSON null.
            if (keyHash != null) put("keyHash", JsonPrimitive(keyHash))
        }
        val reply = post("/api/sync/pull", JsonObject(body)) ?: return null
        if (reply.code != 200) return null
        // A missing status counts as a failed request (null), which is kept apart from an inactive
        // license.
        val status = reply.body.str("status") ?: return null
        if (status != "active") return SyncPull(active = false)
        // version is read from the primitive's content, so a JSON number or a numeric string both
        // parse, and a missing one gives 0. An empty data string becomes null. updatedAt is an
        // ISO-8601 instant turned into epoch milliseconds, so "1970-01-01T00:00:01Z" gives 1000;
        // an unparseable value gives 0.
        return SyncPull(
            active = true,
            version = (reply.body["version"] as? JsonPrimitive)?.contentOrNull?.toLongOrNull() ?: 0L,
            data = reply.body.str("data")?.takeIf { it.isNotEmpty() },
            keyMatches = (reply.body["keyMatches"] as? JsonPrimitive)?.booleanOrNull,
            updatedAt = reply.body.str("updatedAt")
                ?.let { runCatching { Instant.parse(it).toEpochMilli() }.getOrNull() } ?: 0L,
            updatedPlatform = LicensePlatform.from(
                reply.body.str("updatedPlatform"),
            ),
        )
    }

    /** POST /api/sync/push. */
    fun syncPush(token: String, data: String, baseVersion: Long): SyncPush {
        val reply = post(
            "/api/sync/push",
            JsonObject(
                mapOf(
                    "token" to JsonPrimitive(token),
                    "data" to JsonPrimitive(data),
                    "baseVersion" to JsonPrimitive(baseVersion),
                ),
            ),
        ) ?: return SyncPush.Network
        // A 200 without a parseable version fails the first branch and then falls through the
        // later checks to Network.
        val version = (reply.body["version"] as? JsonPrimitive)?.contentOrNull?.toLongOrNull()
        return when {
            reply.code == 200 && version != null -> SyncPush.Ok(version)
            // 409 and 413 are matched by status before the error field is looked at.
            reply.code == 409 -> SyncPush.Conflict
            reply.code == 413 -> SyncPush.TooLarge
            reply.body.str("error") == "not_active" -> SyncPush.NotActive
            else -> SyncPush.Network
        }
    }

    /** POST /api/sync/delete — best-effort, false if unreachable. */
    fun syncDelete(token: String): Boolean =
        post("/api/sync/delete", JsonObject(mapOf("token" to JsonPrimitive(token))))?.code == 200

    /** POST /api/license/check. Returns "active" | "disabled" | "removed", or null otherwise. */
    fun check(token: String): String? {
        // Non-200 replies and unreachable servers both give null.
        val reply = post("/api/license/check", JsonObject(mapOf("token" to JsonPrimitive(token)))) ?: return null
        if (reply.code != 200) return null
        // Any status outside the three listed values, or no status at all, is reported as null.
        return reply.body.str("status")?.takeIf {
            it == "active" || it == "disabled" || it == "removed"
        }
    }
}
