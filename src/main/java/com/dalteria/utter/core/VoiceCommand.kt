package com.dalteria.utter.core

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonArray
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.buildJsonArray
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.put

/** One voice command: when the user says [phrase], do [action]. */
data class VoiceCommand(val phrase: String, val action: String) {
    val isBlank: Boolean get() = phrase.isBlank() || action.isBlank()

    companion object {
        /** Packs commands into one JSON string (blank ones dropped). */
        fun encode(list: List<VoiceCommand>): String = buildJsonArray {
            // Values are trimmed here, so decoding returns the same trimmed text that was stored.
            list.filterNot { it.isBlank }.forEach { c ->
                add(buildJsonObject {
                    // The keys "say" and "do" must match the ones read in decode.
                    put("say", c.phrase.trim())
                    put("do", c.action.trim())
                })
            }
        }.toString()

        /** Reads commands back from [encode]'s output; tolerant of empty or bad input. */
        fun decode(json: String): List<VoiceCommand> = runCatching {
            // Blank input gives an empty list without parsing. Malformed JSON, or a top level that
            // is not an array, also ends in an empty list.
            if (json.isBlank()) emptyList()
            else (Json.parseToJsonElement(json) as JsonArray).mapNotNull { el ->
                val o = el as? JsonObject ?: return@mapNotNull null
                // Non-object entries, and entries whose phrase or action comes out blank, are
                // dropped.
                VoiceCommand(o.str("say").orEmpty(), o.str("do").orEmpty()).takeUnless { it.isBlank }
            }
        }.getOrDefault(emptyList())
    }
}
