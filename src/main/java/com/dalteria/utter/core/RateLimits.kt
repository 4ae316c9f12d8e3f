package com.dalteria.utter.core

import kotlin.math.ceil

/**
 * How often Gemini has asked us to slow down.
 *
 * The pause is remembered per key and per model, so a quota that is spent plain
 * out does not hold up a model that still has room.
 */
class RateLimits {

    private class Pause(val until: Long, val perDay: Boolean)

    private val pauses = mutableMapOf<String, Pause>()
    private val freeKeys = mutableSetOf<Int>()

    /**
     * How long this model stays out of reach.
     *
     * A quota that runs out for the day does not come back for hours, and one
     * that runs out per minute is almost always gone by the next retry. A per-day
     * limit is never treated as resolved in under half an hour.
     */
    fun note(key: String, model: String, e: GeminiException, now: Long) {
        /**
         * Once a key is marked free it stays marked; nothing here removes it.
         */
        if (e.freeTier) freeKeys += key.hashCode()
        val delay = when {
            // Per-day pauses have a floor but no ceiling. A delay of 0 becomes 1,800,000 ms (30
            // minutes), and a 2-hour delay stays 2 hours.
            e.perDay -> e.retryAfterMs.coerceAtLeast(PER_DAY_PAUSE_MS)
            // Caps the delay Gemini asks for: 600,000 ms becomes 300,000 ms (5 minutes).
            e.retryAfterMs > 0 -> e.retryAfterMs.coerceAtMost(MAX_PAUSE_MS)
            else -> DEFAULT_PAUSE_MS
        }
        /**
         * A later note replaces the earlier pause for the same slot, even when it is shorter.
         */
        pauses[slot(key, model)] = Pause(until = now + delay, perDay = e.perDay)
    }

    fun waitMs(key: String, model: String, now: Long): Long =
        ((pauses[slot(key, model)]?.until ?: 0L) - now).coerceAtLeast(0)

    /** Whether Gemini has reported this key as being on the free tier. */
    fun isFree(key: String): Boolean = freeKeys.contains(key.hashCode())

    /**
     * What to say to the person when every model is spent.
     */
    fun giveUp(key: String, failures: List<GeminiException>, models: List<String>, now: Long): GeminiException {
        val free = isFree(key)

        if (failures.any { it.httpCode >= 500 }) {
            // Only a free key gets the billing hint.
            val why = if (free) " Free keys are turned away first when it's busy; turning on billing avoids that." else ""
            return GeminiException("Gemini is overloaded right now. Try again in a minute.$why", true,
                httpCode = failures.first { it.httpCode >= 500 }.httpCode, freeTier = free)
        }

        // Any failure other than 429 returns the last failure as is, whichever one that was.
        if (failures.any { it.httpCode != 429 }) return failures.last()

        // Retry when the first model to recover can take us, not when the last one would.
        val each = models.map { pauses[slot(key, it)] }
        val wait = models.minOfOrNull { waitMs(key, it, now) } ?: 0L
        // Per-day only if every model has a per-day pause. A model with no pause, a per-minute
        // pause or an empty model list makes it false.
        val perDay = each.isNotEmpty() && each.all { it != null && it.perDay }

        val why = when {
            perDay && free -> "You've used today's free Gemini requests. They come back at midnight " +
                "Pacific time, or turn on billing in Google AI Studio for more."
            perDay -> "This key has used today's Gemini requests. They come back at midnight Pacific time."
            free -> "Gemini's free tier is out of requests for the moment. Try again ${inTime(wait)}."
            else -> "Gemini's rate limit was hit. Try again ${inTime(wait)}."
        }
        return GeminiException(why, true, httpCode = 429, retryAfterMs = wait, freeTier = free, perDay = perDay)
    }

    private fun slot(key: String, model: String) = "${key.hashCode()}/$model"

    companion object {
        /** Pause used when Gemini gives no delay. */
        const val DEFAULT_PAUSE_MS = 15_000L

        /** Longest pause taken from a delay Gemini asks for. */
        const val MAX_PAUSE_MS = 300_000L

        /** Shortest pause after a per-day limit. */
        const val PER_DAY_PAUSE_MS = 1_800_000L

        fun inTime(ms: Long): String {
            // Rounds up, with at least one second: 0 ms gives "in 1 second", 60,000 gives "in a
            // minute", 61,000 gives "in 2 minutes".
            val secs = ceil(ms / 1000.0).toLong().coerceAtLeast(1)
            val mins = ceil(secs / 60.0).toLong()
            return when {
                secs == 1L -> "in 1 second"
                secs < 60 -> "in $secs seconds"
                mins == 1L -> "in a minute"
                else -> "in $mins minutes"
            }
        }
    }
}
