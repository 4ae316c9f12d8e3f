/*
 * Keeps a newest-first list of HistoryEntry records as a JSON array in history.json, with audio
 * from unsent attempts stored as files in an unsent folder. Each change reads the whole list
 * through all(), transforms it, and rewrites it through write() while holding one lock. add and
 * prune drop entries that HistoryAge reports expired for keepDays(). A file that fails to parse is
 * quarantined and then read as empty.
 */
package com.dalteria.utter.core

import android.content.Context
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

class HistoryStore(
    context: Context,
    private val keepDays: () -> Int = { 0 },
) {
    private val file = File(context.filesDir, "history.json")
    private val unsentDir = File(context.filesDir, "unsent")
    private val lock = Any()

    fun add(e: HistoryEntry) = synchronized(lock) {
        // Entries are keyed by time, so adding an entry with an existing time replaces that entry.
        val kept = fresh(all()).filter { it.time != e.time }
        val completed = kept.filterNot { it.isUnsent }
        // The cap applies only to completed entries, and unsent ones are always kept. Example:
        // with 100 completed and 3 unsent stored, adding e keeps the 99 newest completed, so there
        // are 100 completed including e, plus the 3 unsent.
        val retainedCompleted = completed.take(MAX - 1).toSet()
        write(listOf(e) + kept.filter { it.isUnsent || it in retainedCompleted })
    }

    /**
     * Recover non-empty audio clips in the unsent folder that no history entry points to.
     */
    fun recoverRecordings() = synchronized(lock) {
        // Paths are compared in absolute form so that stored paths and listed files match.
        val tracked = all().map { it.unsentAudio }.filter { it.isNotEmpty() }
            .map { File(it).absolutePath }.toSet()
        val orphans = unsentDir.listFiles { f ->
            f.isFile && (f.extension == "ogg" || f.extension == "aac")
        }.orEmpty().filter { it.absolutePath !in tracked && it.length() > 0L }
        orphans.sortedBy { it.name }.forEach { file ->
            // Recorder writes 24 kbit/s, 3000 bytes a second, in either format.
            val bytesPerSecond = 3000.0
            // add takes the same lock again, which works because JVM monitors are reentrant.
            // Example: a 45000-byte clip is recorded as 15.0 seconds.
            add(HistoryEntry(
                time = file.nameWithoutExtension.toLongOrNull() ?: file.lastModified(),
                text = "", app = "",
                seconds = file.length() / bytesPerSecond,
                costUsd = 0.0, model = "", unsentAudio = file.absolutePath,
                error = "Utter was closed before this was sent.",
            ))
        }
    }

    fun update(e: HistoryEntry) = synchronized(lock) {
        // If no entry has e.time, the list is rewritten unchanged.
        write(all().map { if (it.time == e.time) e else it })
    }

    /** Disk location for a failed attempt's audio. */
    fun unsentFileFor(time: Long, ext: String): File {
        unsentDir.mkdirs()
        return File(unsentDir, "$time.$ext")
    }

    fun all(): List<HistoryEntry> = synchronized(lock) {
        val raw = SafeFile.read(file) ?: return emptyList()
        try {
            val a = JSONArray(raw)
            (0 until a.length()).map {
                val o = a.getJSONObject(it)
                // Arguments are positional and must match the HistoryEntry constructor order. A
                // missing "t" or "x" throws, and then the whole file is quarantined.
                HistoryEntry(
                    o.getLong("t"), o.getString("x"), o.optString("a"),
                    o.optDouble("s", 0.0), o.optDouble("c", 0.0),
                    o.optString("m"), o.optLong("l", 0L), o.optString("p"),
                    o.optString("u"), o.optString("e"),
                )
            }
        } catch (_: Exception) {
            SafeFile.quarantine(file)
            emptyList()
        }
    }

    /** Drop expired entries, rewriting only when something changed. */
    fun prune() = synchronized(lock) {
        val entries = all()
        val kept = fresh(entries)
        // The sizes are enough to compare because fresh only removes entries.
        if (kept.size != entries.size) {
            write(kept)
        }
    }

    private fun fresh(entries: List<HistoryEntry>): List<HistoryEntry> {
        val now = System.currentTimeMillis()
        val days = keepDays()
        return entries.filter {
            !HistoryAge.expired(it.time, now, days, it.isUnsent)
        }
    }

    fun clear() = synchronized(lock) {
        file.delete()
        // Deletes every file in the unsent folder, whether or not an entry refers to it.
        unsentDir.listFiles()?.forEach { it.delete() }
    }

    private fun write(entries: List<HistoryEntry>) {
        val a = JSONArray()
        entries.forEach { e ->
            a.put(
                JSONObject().put("t", e.time).put("x", e.text).put("a", e.app)
                    .put("s", e.seconds).put("c", e.costUsd).put("m", e.model)
                    .put("l", e.latencyMs).put("p", e.tier)
                    .put("u", e.unsentAudio).put("e", e.error),
            )
        }
        SafeFile.write(file, a.toString())
    }

    companion object {
        const val MAX = 100
    }
}
