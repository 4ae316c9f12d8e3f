package com.dalteria.utter.core

import kotlinx.serialization.json.Json
import kotlinx.serialization.json.JsonElement
import kotlinx.serialization.json.JsonObject
import kotlinx.serialization.json.JsonPrimitive
import kotlinx.serialization.json.buildJsonObject
import kotlinx.serialization.json.doubleOrNull
import kotlinx.serialization.json.longOrNull
import kotlinx.serialization.json.put

/**
 * Per-day usage as plain strings (no Android), so the whole period math is testable with no
 * Context. UsageStore is the thin synchronized on-disk wrapper.
 *
 * Each day is `{"n":…,"w":…,"s":…,"c":…}` with an OPTIONAL per-model breakdown added as an `"m"`
 * object -- `{"<canonical model id>":{"r":…,"ai":audioTokens,"ti":textTokens,"o":outputTokens,"c":costUsd}}`.
 * Days without `"m"` still parse ([models] is empty there); reads ignore unknown keys.
 *
 * Days are keyed by ISO local date, so string order is chronological and a period query is a
 * lexicographic filter.
 */
object UsageDays {

    /** Days of history kept; older days are pruned on write. */
    const val KEEP_DAYS = 400L

    /** Merge [words]/[audioSeconds]/[costUsd] into [day], returning the updated map as JSON.
     *
     *  When [model] is given, [tokens] ([costUsd] is their priced value) are also rolled into that
     *  model's slice of the day under `"m"`. A call WITHOUT a [model] still bumps the day totals
     *  (words/cost/n). [cutoffDay] (inclusive lower bound to keep, ISO local date) prunes older
     *  keys after each write. */
    fun add(
        text: String?, day: String, words: Int, audioSeconds: Double, costUsd: Double,
        model: String? = null, tokens: TokenUsage? = null, cutoffDay: String? = null,
    ): String {
        // A null, blank, unparsable or non-object ledger reads as empty, so this write replaces it
        // with only this day.
        val map = read(text).toMutableMap()
        val existing = map[day] as? JsonObject
        // Every call counts one dictation, even with zero words or no model.
        val dayTotals = totals(existing).plus(
            UsageTotals(dictations = 1, words = words, audioSeconds = audioSeconds, costUsd = costUsd),
        )
        val usageByModel = models(existing).toMutableMap()
        if (!model.isNullOrBlank()) {
            // "models/x" and "x" share one slice.
            val canonical = model.removePrefix("models/")
            val t = tokens ?: TokenUsage() // an uncounted response still counts the request
            val prev = usageByModel[canonical] ?: ModelUsage()
            usageByModel[canonical] = prev.plus(
                ModelUsage(
                    requests = 1,
                    audioIn = t.audioInputTokens.toLong(),
                    textIn = t.textInputTokens.toLong(),
                    out = t.outputTokens.toLong(),
                    costUsd = costUsd,
                ),
            )
        }
        map[day] = buildJsonObject {
            put("n", dayTotals.dictations)
            put("w", dayTotals.words)
            put("s", dayTotals.audioSeconds)
            put("c", dayTotals.costUsd)
            // A day with no model calls omits "m" entirely rather than writing an empty object.
            if (usageByModel.isNotEmpty()) put("m", models(usageByModel))
        }
        if (cutoffDay != null) {
            // ISO dates sort as strings, so this comparison is chronological. Pruning runs after
            // the write, so a day older than the cutoff is dropped as soon as it is written.
            map.keys.filter { it < cutoffDay }.forEach { map.remove(it) }
        }
        return JsonObject(map).toString()
    }

    /** Sum the dated entries whose date falls in inclusive [from]..[to]. Absent entries contribute 0. */
    fun between(text: String?, from: String, to: String): UsageTotals =
        read(text)
            .filterKeys { it >= from && it <= to }
            .values
            .fold(UsageTotals()) { acc, day -> acc.plus(totals(day as? JsonObject)) }

    /** Sum every day. */
    fun all(text: String?): UsageTotals =
        read(text).values.fold(UsageTotals()) { acc, day -> acc.plus(totals(day as? JsonObject)) }

    /** The per-model breakdown recorded so far for [day] (canonical id → usage). Empty for a day
     *  without a breakdown. */
    fun modelsOn(text: String?, day: String): Map<String, ModelUsage> =
        models(read(text)[day] as? JsonObject)

    /**
     * A top-level array or primitive fails the cast and falls into the catch like a parse error.
     */
    private fun read(text: String?): Map<String, JsonElement> {
        if (text.isNullOrBlank()) return emptyMap()
        return try {
            Json.parseToJsonElement(text) as JsonObject
        } catch (_: Throwable) {
            emptyMap()
        }
    }

    private fun num(obj: JsonObject, k: String): Double =
        (obj[k] as? JsonPrimitive)?.doubleOrNull ?: 0.0

    /**
     * Whole numbers stay exact as Long. A fractional value falls back to the Double and truncates
     * toward zero, so 2.7 reads as 2. A missing key reads as 0.
     */
    private fun long(obj: JsonObject, k: String): Long =
        (obj[k] as? JsonPrimitive)?.longOrNull ?: num(obj, k).toLong()

    /**
     * A null day contributes zeros, which keeps the folds in between and all simple.
     */
    private fun totals(o: JsonObject?): UsageTotals = if (o == null) UsageTotals() else UsageTotals(
        dictations = long(o, "n").toInt(),
        words = long(o, "w").toInt(),
        audioSeconds = num(o, "s"),
        costUsd = num(o, "c"),
    )

    /**
     * Entries whose value isn't an object are skipped. A missing or non-object "m" gives an empty
     * map.
     */
    private fun models(o: JsonObject?): Map<String, ModelUsage> =
        (o?.get("m") as? JsonObject)?.mapNotNull { (id, v) ->
            val m = v as? JsonObject ?: return@mapNotNull null
            id to ModelUsage(
                requests = long(m, "r").toInt(),
                audioIn = long(m, "ai"),
                textIn = long(m, "ti"),
                out = long(m, "o"),
                costUsd = num(m, "c"),
            )
        }?.toMap() ?: emptyMap()

    /**
     * These keys must match the ones read above, or recorded usage reads back as zero.
     */
    private fun models(map: Map<String, ModelUsage>): JsonObject = JsonObject(
        map.mapValues { (_, u) ->
            buildJsonObject {
                put("r", u.requests)
                put("ai", u.audioIn)
                put("ti", u.textIn)
                put("o", u.out)
                put("c", u.costUsd)
            }
        },
    )
}
