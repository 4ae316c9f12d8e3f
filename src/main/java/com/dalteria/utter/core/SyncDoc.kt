/*
 * Holds the synced state of settings, vocabulary words and text snippets as maps keyed by a
 * normalized name, and moves it between local lists, a compact JSON file and other devices'
 * copies. fromLocal stamps local edits against the previous document, merge combines two documents
 * entry by entry on newest timestamp, and wordsFor, snippetsFor and settingsFor turn the merged
 * result back into local changes. Deleted items stay as tombstones with a time, so a deletion can
 * beat an older copy on another device until merge drops it after the tombstone period.
 */
package com.dalteria.utter.core

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.booleanOrNull
import kotlinx.serialization.json.contentOrNull
import kotlinx.serialization.json.longOrNull

data class SyncDoc(
  val settings: Map<String, Stamped> = emptyMap(),
  val words: Map<String, SyncWord> = emptyMap(),
  val snippets: Map<String, SyncSnippet> = emptyMap(),
) {
  /**
   * Tombstoned entries are left out, so wordsFor and snippetsFor never restore a deleted item.
   */
  val liveWords: List<SyncWord> get() = words.values.filter { !it.deleted }
  val liveSnippets: List<SyncSnippet> get() = snippets.values.filter { !it.deleted }

  fun toJson(): String {
    val settingsOut = mutableMapOf<String, JsonElement>()
    // Keys are written in sorted order so the same document always serializes to the same string,
    // whatever order the maps were built in.
    for ((k, v) in settings.toSortedMap()) {
      settingsOut[k] = JsonObject(mapOf("v" to JsonPrimitive(v.value), "at" to JsonPrimitive(v.at)))
    }
    val wordsOut = mutableMapOf<String, JsonElement>()
    for ((k, w) in words.toSortedMap()) {
      val obj = mutableMapOf<String, JsonElement>(
        "t" to JsonPrimitive(w.term),
        "s" to JsonPrimitive(w.soundsLike),
        "l" to JsonPrimitive(w.learned),
        "at" to JsonPrimitive(w.at),
      )
      // The delete flag is written only when set, so live entries stay short; words use "x" for it
      // while snippets use "d", because a snippet's "x" holds its text.
      if (w.deleted) obj["x"] = JsonPrimitive(true)
      wordsOut[k] = JsonObject(obj)
    }
    val snippetsOut = mutableMapOf<String, JsonElement>()
    for ((k, s) in snippets.toSortedMap()) {
      val obj = mutableMapOf<String, JsonElement>(
        "t" to JsonPrimitive(s.trigger),
        "x" to JsonPrimitive(s.text),
        "at" to JsonPrimitive(s.at),
      )
      if (s.deleted) obj["d"] = JsonPrimitive(true)
      snippetsOut[k] = JsonObject(obj)
    }
    return JsonObject(mapOf(
      "v" to JsonPrimitive(1),
      "settings" to JsonObject(settingsOut),
      "words" to JsonObject(wordsOut),
      "snippets" to JsonObject(snippetsOut),
    )).toString()
  }

  companion object {
    /**
     * These helpers return null when the key is missing, is not a primitive, or does not parse as
     * the wanted type.
     */
    private fun JsonObject.str(k: String): String? = (this[k] as? JsonPrimitive)?.contentOrNull
    private fun JsonObject.lng(k: String): Long? = (this[k] as? JsonPrimitive)?.longOrNull
    private fun JsonObject.bool(k: String): Boolean? = (this[k] as? JsonPrimitive)?.booleanOrNull

    /** Returns null when [text] is not a readable version-1 sync document. */
    fun fromJson(text: String?): SyncDoc? {
      val root = runCatching { Json.parseToJsonElement(text.orEmpty()) as JsonObject }.getOrNull() ?: return null
      // The version is compared as text, so a quoted "1" passes as well as the number.
      if ((root["v"] as? JsonPrimitive)?.contentOrNull != "1") return null
      // A missing section, or one that is not an object, reads as empty instead of failing the
      // whole document.
      fun section(key: String) = (root[key] as? JsonObject) ?: emptyMap<String, JsonElement>()
      val settings = section("settings").mapNotNull { (k, el) ->
        val o = el as? JsonObject ?: return@mapNotNull null
        // An entry without its value is dropped, while a missing time reads as 0, the oldest
        // possible stamp, so it loses any conflict.
        k to Stamped(value = o.str("v") ?: return@mapNotNull null, at = o.lng("at") ?: 0L)
      }.toMap()
      val words = section("words").mapNotNull { (k, el) ->
        val o = el as? JsonObject ?: return@mapNotNull null
        val term = o.str("t") ?: return@mapNotNull null
        k to SyncWord(term, o.str("s").orEmpty(), o.bool("l") == true, o.lng("at") ?: 0L, o.bool("x") == true)
      }.toMap()
      val snippets = section("snippets").mapNotNull { (k, el) ->
        val o = el as? JsonObject ?: return@mapNotNull null
        val trigger = o.str("t") ?: return@mapNotNull null
        k to SyncSnippet(trigger, o.str("x").orEmpty(), o.lng("at") ?: 0L, o.bool("d") == true)
      }.toMap()
      return SyncDoc(settings, words, snippets)
    }

    /**
     * Trimmed, lowercased keys make "Foo" and " foo " the same entry, so case or spacing edits
     * replace an item instead of adding a second one.
     */
    fun wordKey(term: String) = term.trim().lowercase()
    fun snippetKey(trigger: String) = trigger.trim().lowercase()

    /**
     * Build the next SyncDoc from the local vocabulary, diffed against [previous].
     * Only differences gain a new timestamp, so the doc stays byte-identical
     * between real changes. Items present in [previous] but missing locally
     * become tombstones dated [now]. On first write (no [previous]) the
     * timestamp is 0: the NEXT device merging against this file wins every conflict.
     */
    fun fromLocal(
      local: SyncLocalState,
      previous: SyncDoc?,
      allowed: Collection<String>,
      now: Long,
      joiningKeys: Collection<String> = emptySet(),
    ): SyncDoc {
      val localTs = if (previous == null) 0L else now
      val base = previous ?: SyncDoc()

      val settings = base.settings.toMutableMap()
      for (key in allowed) {
        val value = local.settings[key] ?: continue
        val prevEntry = base.settings[key]
        // An unchanged value keeps its old stamp. Settings missing locally are skipped, never
        // tombstoned, so they stay in the document.
        if (prevEntry != null && prevEntry.value == value) continue
        // A joining device's local value must lose to whatever another device
        // already wrote under this key, so its timestamp is 0.
        val ts = if (key in joiningKeys) 0L else localTs
        settings[key] = Stamped(value, ts)
      }

      val words = base.words.toMutableMap()
      val liveTerms = HashSet<String>()
      for (t in local.words) {
        val key = wordKey(t.term)
        // Blank terms are skipped, and when two local terms share a key only the first counts.
        if (key.isEmpty() || !liveTerms.add(key)) continue
        val prevWord = base.words[key]
        // A word that was tombstoned and is now present locally again falls through here and is
        // revived with a fresh stamp.
        if (prevWord != null && !prevWord.deleted &&
          prevWord.term == t.term && prevWord.soundsLike == t.soundsLike && prevWord.learned == t.learned) continue
        words[key] = SyncWord(t.term, t.soundsLike, t.learned, localTs)
      }
      // Only live words missing locally become tombstones. Existing tombstones keep their original
      // time, and with no previous document there is nothing to tombstone.
      for ((key, w) in base.words) if (!w.deleted && key !in liveTerms) words[key] = w.copy(deleted = true, at = now)

      val snippets = base.snippets.toMutableMap()
      val liveTriggers = HashSet<String>()
      for (s in local.snippets) {
        val key = snippetKey(s.trigger)
        if (key.isEmpty() || !liveTriggers.add(key)) continue
        val prevS = base.snippets[key]
        if (prevS != null && !prevS.deleted && prevS.trigger == s.trigger && prevS.text == s.text) continue
        snippets[key] = SyncSnippet(s.trigger, s.text, localTs)
      }
      for ((key, sn) in base.snippets) if (!sn.deleted && key !in liveTriggers) snippets[key] = sn.copy(deleted = true, at = now)

      return SyncDoc(settings, words, snippets)
    }

    /**
     * Field-wise newer-wins merge; ties break on value so the result is
     * deterministic regardless of which side is "a". Tombstones older than a
     * half-year fall away.
     */
    fun merge(a: SyncDoc, b: SyncDoc, now: Long): SyncDoc {
      fun <T : Any> pick(x: Map<String, T>, y: Map<String, T>, at: (T) -> Long, tie: (T) -> String): Map<String, T> {
        val out = mutableMapOf<String, T>()
        // The keys form a union, so an entry on only one side is carried over unchanged.
        for (k in x.keys + y.keys) {
          val xv = x[k]; val yv = y[k]
          out[k] = when {
            xv == null -> yv!!
            yv == null -> xv
            // The tie string is compared only when both times match. The larger string wins, so
            // swapping a and b gives the same result.
            at(xv) != at(yv) -> if (at(xv) > at(yv)) xv else yv
            else -> if (tie(xv) < tie(yv)) yv else xv
          }
        }
        return out
      }
      val settings = pick(a.settings, b.settings, { it.at }, { it.value })
      // The tie string starts with the delete flag, so on equal times a tombstone wins: "true|..."
      // sorts above "false|...".
      val words = pick(a.words, b.words, { it.at }) { w -> "${w.deleted}|${w.term}|${w.soundsLike}|${w.learned}" }
        .filterValues { !(it.deleted && it.at < now - SyncKeys.TOMBSTONE_MS) }
      val snippets = pick(a.snippets, b.snippets, { it.at }) { s -> "${s.deleted}|${s.trigger}|${s.text}" }
        .filterValues { !(it.deleted && it.at < now - SyncKeys.TOMBSTONE_MS) }
      return SyncDoc(settings, words, snippets)
    }

    /**
     * Local vocabulary rewritten to match [merged]: edits from other devices
     * applied, local order preserved, merged-only items prepended newest-first.
     * Returns null when nothing would change.
     */
    fun wordsFor(current: List<Term>, merged: SyncDoc): List<Term>? {
      val live = merged.liveWords.associateBy { wordKey(it.term) }
      // Local items keep their position and any other fields, and only term, sound and learned
      // flag come from the merged doc. Items not live in the merged doc are removed.
      val kept = current.mapNotNull { t ->
        live[wordKey(t.term)]?.let { t.copy(term = it.term, soundsLike = it.soundsLike, learned = it.learned) }
      }.distinctBy { wordKey(it.term) }
      val keys = kept.map { wordKey(it.term) }.toSet()
      val additions = live.values.filter { wordKey(it.term) !in keys }
        .sortedByDescending { it.at }
        .map { Term(it.term, it.soundsLike, it.learned) }
      // Example: current [A, B] with merged live A, B, C (at 9) and D (at 5) gives [C, D, A, B].
      val next = additions + kept
      // Null means the caller can skip writing the local list.
      return if (next == current) null else next
    }

    fun snippetsFor(current: List<Snippet>, merged: SyncDoc): List<Snippet>? {
      val live = merged.liveSnippets.associateBy { snippetKey(it.trigger) }
      // A kept snippet is rebuilt entirely from the merged trigger and text, with local order and
      // first-occurrence dedup as for words.
      val kept = current.mapNotNull { s -> live[snippetKey(s.trigger)]?.let { Snippet(it.trigger, it.text) } }
        .distinctBy { snippetKey(it.trigger) }
      val keys = kept.map { snippetKey(it.trigger) }.toSet()
      val additions = live.values.filter { snippetKey(it.trigger) !in keys }
        .sortedByDescending { it.at }
        .map { Snippet(it.trigger, it.text) }
      val next = additions + kept
      return if (next == current) null else next
    }

    /** Settings subset of [merged] that differ from [current], limited to [allowed]. */
    fun settingsFor(current: Map<String, String>, merged: SyncDoc, allowed: Collection<String>): Map<String, String> =
      allowed.mapNotNull { key ->
        val v = merged.settings[key]?.value ?: return@mapNotNull null
        // Keys absent from the merged doc are left out, so this never asks the caller to remove a
        // local setting.
        if (current[key] == v) null else key to v
      }.toMap()
  }
}
