/*
 * Holds the licence layer's saved state and round-trips it through one JSON object: toJson writes
 * all seven fields under fixed keys, and fromJson reads them back, so text that is null,
 * unparsable or not a JSON object yields a default LicenseData instead of an exception.
 */
package com.dalteria.utter.core

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.longOrNull

/**
 * Everything the licence layer persists about itself, stored as one JSON object.
 * Missing or unreadable fields fall back to their defaults.
 */
data class LicenseData(
    val firstLaunch: Long = 0,
    val latestSeen: Long = 0,
    val device: String = "",
    /** The signed unlock token. */
    val token: String = "",
    val keyEnd: String = "",
    val lastCheck: Long = 0,
    val lastDayNoted: Boolean = false,
) {
    /**
     * These keys must match those fromJson reads; renaming one on just one side resets that field
     * to its default on the next load.
     */
    fun toJson(): String = JsonObject(
        mapOf(
            "firstLaunch" to JsonPrimitive(firstLaunch),
            "latestSeen" to JsonPrimitive(latestSeen),
            "device" to JsonPrimitive(device),
            "token" to JsonPrimitive(token),
            "keyEnd" to JsonPrimitive(keyEnd),
            "lastCheck" to JsonPrimitive(lastCheck),
            "lastDayNoted" to JsonPrimitive(lastDayNoted),
        ),
    ).toString()

    companion object {
        fun fromJson(text: String?): LicenseData {
            // A JSON array or plain value also fails this cast and falls back to defaults.
            val obj = runCatching { Json.parseToJsonElement(text ?: "") as JsonObject }.getOrNull()
                ?: return LicenseData()
            // A missing key, a non-primitive value or a non-integer number such as 1.5 reads as 0.
            fun long(key: String) = (obj[key] as? JsonPrimitive)?.longOrNull ?: 0
            return LicenseData(
                firstLaunch = long("firstLaunch"),
                latestSeen = long("latestSeen"),
                device = obj.str("device") ?: "",
                token = obj.str("token") ?: "",
                keyEnd = obj.str("keyEnd") ?: "",
                lastCheck = long("lastCheck"),
                lastDayNoted = (obj["lastDayNoted"] as? JsonPrimitive)?.booleanOrNull ?: false,
            )
        }
    }
}
