package com.dalteria.utter.core

import android.content.Context
import org.json.JSONArray
import org.json.JSONObject
import java.io.File
import java.util.Locale

/**
 * The custom dictionary, kept in local storage as a JSON file.
 *
 * A term may carry "Sounds like": comma-separated phrases the speech engine
 * tends to hear instead of the term.
 */
class Dictionary(context: Context) {

    /** Called after every change to the dictionary. */
    @Volatile
    var onChange: (() -> Unit)? = null

    private val file = File(context.filesDir, "dictionary.json")

    // Cached whole-file read, guarded by its own lock and replaced by save().
    private val lock = Any()
    private var cache: List<Term>? = null

    /**
     * The first read loads or seeds the file; later reads return the cached list until save()
     * replaces it.
     */
    fun all(): List<Term> = synchronized(lock) { cache ?: load().also { cache = it } }

    fun add(term: String, soundsLike: String = "", learned: Boolean = false): Boolean =
        addUndoable(term, soundsLike, learned) != null

    /**
     * Add a term with an optional expected mishearing. If the word already
     * exists, merges any new pronunciation into it instead of overwriting.
     * Blank pronunciations are skipped. Returns null when nothing changed,
     * else an undo thunk: a fresh add undoes by removal, a merge undoes by
     * restoring the prior entry.
     */
    fun addUndoable(term: String, soundsLike: String = "", learned: Boolean = false): (() -> Unit)? {
        val clean = term.trim()
        if (clean.isEmpty()) return null
        // all() and save() take this same lock; JVM monitors are reentrant, so the nested lock in
        // all() cannot deadlock.
        synchronized(lock) {
            val current = all().toMutableList()
            // The match ignores case, so "Kotlin" and "kotlin" share one entry.
            val existing = current.indexOfFirst { it.term.equals(clean, ignoreCase = true) }
            if (existing >= 0) {
                val old = current[existing]
                // Example: term "Kotlin", old "cot lin", new "cotlin, kotlin" gives "cot lin,
                // cotlin". A blank side splits to "" and is filtered out.
                val merged = (old.soundsLike.split(',') + soundsLike.trim().split(','))
                    .map { it.trim() }
                    .filter { it.isNotEmpty() && !it.equals(clean, ignoreCase = true) }
                    .distinctBy { it.lowercase(Locale.ROOT) }
                    .joinToString(", ")
                // Same spelling and same merged list means no write, no onChange and no undo.
                if (old.term == clean && old.soundsLike == merged) return null
                // The new casing replaces the old one; learned and addedAt keep their old values.
                current[existing] = old.copy(term = clean, soundsLike = merged)
                save(current)
                // Undo matches by name ignoring case, so it also reverts a casing change.
                return { replaceWith(old) }
            }
            val fresh = Term(clean, soundsLike.trim(), learned)
            // New terms go to the front of the list.
            current.add(0, fresh)
            save(current)
            return { remove(fresh) }
        }
    }

    /** Undo thunk form: restore [previous] in place, by name. */
    private fun replaceWith(previous: Term) {
        synchronized(lock) {
            save(all().map { if (it.term.equals(previous.term, ignoreCase = true)) previous else it })
        }
    }

    fun remove(term: Term) {
        // Unlike add, this match is case-sensitive.
        synchronized(lock) { save(all().filter { it.term != term.term }) }
    }

    fun contains(word: String): Boolean = all().any { it.term.equals(word.trim(), ignoreCase = true) }

    private fun load(): List<Term> {
        if (!file.exists()) {
            // No file yet: plant the seed vocabulary.
            val seeds = SEED.map { (word, sound) -> Term(word, sound) }
            // Seeding writes the file directly, so the cache is filled by all() and onChange does
            // not fire.
            writeFile(seeds)
            return seeds
        }
        val text = SafeFile.read(file) ?: return emptyList()
        return try {
            val array = JSONArray(text)
            (0 until array.length()).map { i ->
                val o = array.getJSONObject(i)
                Term(
                    term = o.getString("term"),
                    soundsLike = o.optString("soundsLike", ""),
                    learned = o.optBoolean("learned", false),
                    addedAt = o.optLong("addedAt", 0L),
                )
            }
        } catch (_: Exception) {
            // Corrupt JSON: set the bad file aside and return an empty list
            // rather than re-seeding over the user's words.
            SafeFile.quarantine(file)
            emptyList()
        }
    }

    /** Replace the whole dictionary. Goes through save() so the cache, the file and onChange are all updated. */
    fun replaceAll(list: List<Term>) {
        synchronized(lock) { save(list) }
    }

    /** Update the cache and persist. MUST be called with [lock] held. */
    private fun save(list: List<Term>) {
        cache = list
        writeFile(list)
        // onChange runs with the lock still held.
        onChange?.invoke()
    }

    private fun writeFile(list: List<Term>) {
        val array = JSONArray()
        list.forEach { t ->
            array.put(
                JSONObject()
                    .put("term", t.term)
                    .put("soundsLike", t.soundsLike)
                    .put("learned", t.learned)
                    .put("addedAt", t.addedAt)
            )
        }
        SafeFile.write(file, array.toString(2))
    }

    companion object {
        /** The seed list (word, sounds-like) planted on a fresh install. */
        val SEED: List<Pair<String, String>> get() = SeedWords.list
    }
}
