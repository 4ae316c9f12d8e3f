/*
 * Holds sync settings and progress as one immutable value and round-trips it through a flat JSON
 * object. toJson writes each field under its own property name, and fromJson reads the same keys
 * back, so a key renamed in one must be renamed in the other. A key that is missing, null or of
 * the wrong kind falls back to the constructor default, so partial input still gives a complete
 * state.
 */
package com.dalteria.utter.core

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

data class SyncState(
    val enabled: Boolean = false,
    val includeAi: Boolean = false,
    val lic: String = "",
    val secret: String = "",
    val version: Long = 0,
    val snapshot: String = "",
    val lastSync: Long = 0,
    val problem: String = "",
    val aiSynced: Boolean = false,
    val changedBy: String = "",
    val changedAt: Long = 0,
) {
    /**
     * Every field is written on each call, including empty strings and zeros, so fromJson always
     * finds all eleven keys in its own output.
     */
    fun toJson(): String = JsonObject(
        mapOf(
            "enabled" to JsonPrimitive(enabled),
            "includeAi" to JsonPrimitive(includeAi),
            "lic" to JsonPrimitive(lic),
            "secret" to JsonPrimitive(secret),
            "version" to JsonPrimitive(version),
            "snapshot" to JsonPrimitive(snapshot),
            "lastSync" to JsonPrimitive(lastSync),
            "problem" to JsonPrimitive(problem),
            "aiSynced" to JsonPrimitive(aiSynced),
            "changedBy" to JsonPrimitive(changedBy),
            "changedAt" to JsonPrimitive(changedAt),
        ),
    ).toString()

    companion object {
        // Unparsable or non-object input yields the default state.
        fun fromJson(text: String?): SyncState {
            // Null text becomes an empty string, which fails to parse; runCatching absorbs that
            // exception and the default state is returned.
            val json = runCatching { Json.parseToJsonElement(text ?: "") as? JsonObject }
                .getOrNull() ?: return SyncState()
            return SyncState(
                enabled = json.bool("enabled"),
                includeAi = json.bool("includeAi"),
                lic = json.text("lic"),
                secret = json.text("secret"),
                version = json.long("version"),
                snapshot = json.text("snapshot"),
                lastSync = json.long("lastSync"),
                problem = json.text("problem"),
                aiSynced = json.bool("aiSynced"),
                changedBy = json.text("changedBy"),
                changedAt = json.long("changedAt"),
            )
        }

        // contentOrNull gives null for a JSON null, so that reads as empty, while a number such as
        // 5 reads as the text "5".
        private fun JsonObject.text(key: String): String =
            (this[key] as? JsonPrimitive)?.contentOrNull ?: ""

        // longOrNull parses the primitive's content, so a value like 1.5 or "abc" yields 0.
        private fun JsonObject.long(key: String): Long =
            (this[key] as? JsonPrimitive)?.longOrNull ?: 0

        // Any content that is not true or false, such as 1, reads as false.
        private fun JsonObject.bool(key: String): Boolean =
            (this[key] as? JsonPrimitive)?.booleanOrNull ?: false
    }
}
