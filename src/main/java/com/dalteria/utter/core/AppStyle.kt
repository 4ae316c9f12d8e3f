package com.dalteria.utter.core

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.jsonObject
import kotlinx.serialization.json.put
import kotlinx.serialization.json.putJsonObject

/** An app's saved overrides: a style and/or output language, plus a note.
 *  Blank means follow your default. */
data class AppStyle(
    // null = follow the default style; non-null = the override.
    val style: Style? = null,
    // null = no language override; otherwise the language this app writes in
    // (possibly "").
    val language: String? = null,
    // What this app is for, in the user's words.
    val note: String = "",
) {
    /**
     * A language of "" still counts as an override, so such an entry isn't empty.
     */
    val isEmpty: Boolean
        get() = style == null && language == null && note.isBlank()

    companion object {
        /** Everything the map carries; entries without overrides are left out. */
        fun encode(map: Map<String, AppStyle>): String {
            val o = buildJsonObject {
                for ((bid, a) in map) {
                    if (a.isEmpty) continue
                    putJsonObject(bid) {
                        a.style?.let { put("style", it.key) }
                        // An empty language is written too, so decode keeps it as an override.
                        a.language?.let { put("lang", it) }
                        if (a.note.isNotBlank()) put("note", a.note)
                    }
                }
            }
            return o.toString()
        }

        fun decode(json: String): Map<String, AppStyle> = try {
            if (json.isBlank()) emptyMap() else {
                val o = Json.parseToJsonElement(json).jsonObject
                val out = mutableMapOf<String, AppStyle>()
                for ((bid, v) in o) {
                    // Throws when an entry isn't an object, which sends the whole decode to the
                    // catch.
                    val e = v.jsonObject
                    // A missing or empty style means the default style applies.
                    val style = e.str("style")?.takeIf { it.isNotEmpty() }?.let { Style.from(it) }
                    // A present "lang" key (possibly "") sets the language;
                    // entries without the key have no language override.
                    var lang: String? = null
                    // A present key that yields no string still sets the language to "".
                    if (e.containsKey("lang")) lang = e.str("lang") ?: ""
                    out[bid] = AppStyle(style, lang, e.str("note") ?: "")
                }
                out
            }
        } catch (e: Exception) {
            // Any malformed input drops every entry, with no partial result.
            emptyMap()
        }
    }
}
