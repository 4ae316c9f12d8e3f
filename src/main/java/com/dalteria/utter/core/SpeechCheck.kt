package com.dalteria.utter.core

import kotlin.math.max

/**
 * Whether the microphone actually heard somebody speak.
 *
 * It does not decide on an amplitude alone: a reading counts only when it
 * stands out from the floor of its own recording.
 */
internal object SpeechCheck {

    const val MIN_SPEECH_LEVEL = 0.01f

    private const val SAMPLE_MS = 50L
    private const val MIN_SAMPLES = 6

    /** The result of measuring one hold. */
    data class Summary(
        val hasSpeech: Boolean,
        /** How much of the hold carried speech, which [plausible] checks a
         *  word count against.
         *
         *  Zero when fewer than two readings stood out from the floor.
         */
        val spanMs: Long,
    )

    /** Measure one hold against its floor.
     *
     *  Returns null until there are [MIN_SAMPLES] readings to judge.
     */
    fun summarize(levels: FloatArray, times: LongArray): Summary? {
        /**
         * Uses only as many readings as both arrays have.
         */
        val n = minOf(levels.size, times.size)
        if (n < MIN_SAMPLES) return null

        /**
         * The floor is the 20th percentile: with 10 readings it is the third-lowest, at index 2.
         */
        val floor = levels.copyOf(n).sorted()[n / 5]
        /**
         * Floor 0.008 gives a threshold of 0.0144. Any floor below about 0.0056 gives the 0.01
         * minimum.
         */
        val threshold = max(MIN_SPEECH_LEVEL, floor * STANDS_OUT)

        var first = -1
        var last = -1
        var above = 0
        for (i in 0 until n) {
            if (levels[i] > threshold) {
                if (first < 0) first = i
                last = i
                above++
            }
        }
        /**
         * A single loud reading is not speech.
         */
        if (above < 2) return Summary(hasSpeech = false, spanMs = 0)
        /**
         * From the first to the last loud reading, plus one 50 ms interval: readings at 1000 and
         * 1400 give 450 ms, which maxWords allows 2 + 4 = 6 words.
         */
        return Summary(hasSpeech = true, spanMs = times[last] - times[first] + SAMPLE_MS)
    }

    /** Whether the length of speech allows for the number of words that came back. */
    fun plausible(text: String, spanMs: Long): Boolean =
        countWords(text) <= maxWords(spanMs)

    /** Five words a second of speech, plus a small allowance. */
    fun maxWords(spanMs: Long) = (spanMs * 5 / 1000).toInt() + 4

    /**
     * Only tokens containing a letter count, so "42" or "-" add nothing.
     */
    fun countWords(text: String): Int =
        text.split(Regex("\\s+")).count { word ->
            word.any { it.isLetter() }
        }

    /** How far a reading has to stand out from the floor of its own recording
     *  before it is counted as someone speaking. */
    private const val STANDS_OUT = 1.8f

    /** Collects level readings during a hold, then summarizes them. */
    class Trace {
        private val levels = ArrayList<Float>()
        private val times = ArrayList<Long>()

        fun add(level: Float, atMs: Long) {
            levels.add(level)
            times.add(atMs)
        }

        /**
         * Null until six readings have been added.
         */
        fun summary(): Summary? =
            SpeechCheck.summarize(levels.toFloatArray(), times.toLongArray())
    }
}
