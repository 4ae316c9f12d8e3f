package com.dalteria.utter.core

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File

/**
 * Snippets (a trigger and the text it stands for), kept in snippets.json.
 */
class SnippetStore(context: Context) {

    private val file = File(context.filesDir, "snippets.json")
    private val lock = Any()
    /**
     * Null until the first read; every save replaces it.
     */
    private var cache: List<Snippet>? = null

    /** Called on every save, before the file is written. */
    @Volatile var onChange: (() -> Unit)? = null

    fun all(): List<Snippet> = synchronized(lock) { cache ?: load().also { cache = it } }

    fun add(trigger: String, text: String) {
        synchronized(lock) {
            val cleanTrigger = trigger.trim()
            if (cleanTrigger.isEmpty() || text.isBlank()) return
            // The new entry goes first and replaces any same trigger regardless of case. An empty
            // trigger or blank text is dropped silently.
            save(listOf(Snippet(cleanTrigger, text.trim())) + all().filterNot { it.trigger.equals(cleanTrigger, ignoreCase = true) })
        }
    }

    fun remove(snippet: Snippet) {
        // Matches the trigger exactly, unlike add.
        synchronized(lock) { save(all().filterNot { it.trigger == snippet.trigger }) }
    }

    private fun load(): List<Snippet> {
        // A missing or unreadable file gives an empty list.
        val text = SafeFile.read(file) ?: return emptyList()
        return try {
            val array = JSONArray(text)
            List(array.length()) {
                val item = array.getJSONObject(it)
                Snippet(item.getString("trigger"), item.getString("text"))
            }
        } catch (e: Exception) {
            // Not valid JSON: move it aside so the next save doesn't overwrite it.
            SafeFile.quarantine(file)
            emptyList()
        }
    }

    /** Replace the whole list with a single save. */
    fun replaceAll(list: List<Snippet>) {
        synchronized(lock) { save(list) }
    }

    private fun save(list: List<Snippet>) {
        // Runs while the lock is held.
        onChange?.invoke()
        cache = list
        val array = JSONArray()
        for (snippet in list) array.put(JSONObject().put("trigger", snippet.trigger).put("text", snippet.text))
        // IOException from the write propagates out of add, remove and replaceAll.
        SafeFile.write(file, array.toString(2))
    }
}
