package com.dalteria.utter.core

import kotlin.random.Random
import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put

/**
 * A [Profile] is a named [WritingSetup] (tone, language, bullet, auto-send,
 * rules, commands) swapped in all at once. The default profile is identified by
 * [Profiles.DEFAULT_ID] and is never stored in the list. This file is the
 * I/O-free model: the durable encoding (id, name, setup) for the JSON list, the
 * per-app map that auto-selects a profile by foreground app, and the id
 * generator. Storage itself is handled by [ProfileBook]'s injected lambdas.
 */

/** The prefs keys the profile model reads/writes. */
object Profiles {
    /** Non-default profiles, JSON array of objects. */
    const val LIST_KEY = "profiles"

    /** Id of the active profile; the default whenever unset. */
    const val ACTIVE_KEY = "active_profile"

    /** Per-app assignments, JSON object package id -> profile id. */
    const val APPS_KEY = "profile_apps"

    /** The default profile's name. */
    const val NAME_KEY = "profile_name"

    /** The default profile's rules and commands. */
    const val RULES_KEY = "my_rules"
    const val COMMANDS_KEY = "my_commands"

    /** Id of the built-in default profile — not stored in the list. */
    const val DEFAULT_ID = "default"

    /** Default display name of the default profile (fallback when blank). */
    const val DEFAULT_NAME = "Personal"

    /** Default plus up to five more. */
    const val MAX = 6

    /** A new profile id — unique enough for a handful of local rows. */
    fun newId(): String = "p" + Random.nextLong().toULong().toString(36)

    /**
     * Encode [list] (the non-default profiles; the default is never stored) as a
     * JSON array.
     */
    fun encode(list: List<Profile>): String = buildJsonArray {
        // The default is dropped even if passed in, keeping the reserved id out of storage.
        list.filterNot { it.isDefault }.forEach { p ->
            add(buildJsonObject {
                put("id", p.id)
                put("name", p.name)
                // Style is persisted by its key, and decode maps it back through Style.from.
                put("style", p.setup.style.key)
                put("lang", p.setup.language)
                put("bullet", p.setup.bullet)
                put("auto_send", p.setup.autoSendSeconds)
                put("rules", p.setup.rules)
                // Commands are nested as their own encoded string, not as a JSON array. Decode
                // reads them back with str and VoiceCommand.decode.
                put("commands", VoiceCommand.encode(p.setup.commands))
            })
        }
    }.toString()

    /**
     * Decode the stored array back to profiles, dropping malformed rows and any
     * that reuse the reserved default id. Blank input gives an empty list;
     * corrupt input gives an empty list.
     */
    fun decode(json: String): List<Profile> = runCatching {
        // Blank input skips parsing. Input that isn't a JSON array fails the cast, and runCatching
        // turns that into an empty list. If a row id repeats, distinctBy keeps only its first
        // occurrence.
        if (json.isBlank()) emptyList()
        else (Json.parseToJsonElement(json) as JsonArray)
            .mapNotNull { element ->
                val obj = element as? JsonObject ?: return@mapNotNull null
                // Rows with a missing or blank id are dropped, as are rows using the reserved
                // default id.
                val id = obj.str("id")?.takeIf { it.isNotBlank() && it != DEFAULT_ID } ?: return@mapNotNull null
                // A missing or blank name becomes "Profile" rather than dropping the row.
                val name = obj.str("name")?.takeIf { it.isNotBlank() } ?: "Profile"
                // Missing fields take fallbacks: an empty language, a "•" bullet and empty rules.
                // The auto-send value is clamped to 0..10, so 25 reads back as 10.
                Profile(
                    id = id,
                    name = name,
                    setup = WritingSetup(
                        style = Style.from(obj.str("style")),
                        language = obj.str("lang").orEmpty(),
                        bullet = obj.str("bullet")?.takeIf { it.isNotEmpty() } ?: "•",
                        autoSendSeconds = obj.int("auto_send").coerceIn(0, 10),
                        rules = obj.str("rules").orEmpty(),
                        commands = VoiceCommand.decode(obj.str("commands").orEmpty()),
                    ),
                )
            }
            .distinctBy { it.id }
    }.getOrDefault(emptyList())

    /** Encode the per-app map as a JSON object (package id -> profile id). */
    fun encodeApps(map: Map<String, String>): String =
        buildJsonObject { map.forEach { (k, v) -> put(k, v) } }.toString()

    /** Decode the per-app map; blank or corrupt input gives an empty map. */
    fun decodeApps(json: String): Map<String, String> = runCatching {
        if (json.isBlank()) emptyMap()
        else {
            // jsonObject throws on a non-object, and runCatching yields an empty map.
            val obj = Json.parseToJsonElement(json).jsonObject
            // An entry is dropped when str returns null for its value.
            obj.keys.mapNotNull { key -> obj.str(key)?.let { key to it } }.toMap()
        }
    }.getOrDefault(emptyMap())
}
