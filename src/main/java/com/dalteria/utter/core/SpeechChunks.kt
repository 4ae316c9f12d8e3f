package com.dalteria.utter.core

import kotlin.math.abs

/**
 * Splits a long recording into pieces that can each be recognized in one pass.
 */
object SpeechChunks {

    /** Split [samples] into chunks of at most [maxSeconds] each.
     *
     *  Rather than a straight cut, each chunk ends at the quietest tenth of a
     *  second found in its last part, so a cut is less likely to land mid-word.
     */
    fun split(samples: FloatArray, rate: Int, maxSeconds: Int): List<FloatArray> {
        // The cap is in samples: 30 s at 16000 Hz is 480000.
        val cap = maxSeconds * rate
        if (samples.size <= cap) return listOf(samples)

        // The search steps by half this window.
        val window = rate / 10
        val out = ArrayList<FloatArray>()
        var from = 0
        while (samples.size - from > cap) {
            // The window has to fit before the cap. Cutting mid-window keeps each chunk at most
            // cap - window/2 samples.
            val ceiling = from + cap - window
            var best = ceiling
            var bestEnergy = Double.MAX_VALUE
            // Search only the last 40% of the chunk, so a chunk never comes out
            // short because of a quiet spot early on.
            var at = from + (cap * 0.6).toInt()
            while (at <= ceiling) {
                var energy = 0.0
                for (i in at until at + window) energy += abs(samples[i].toDouble())
                if (energy < bestEnergy) {
                    bestEnergy = energy
                    best = at
                }
                at += window / 2
            }
            // Cuts at the middle of the quietest window. The next chunk starts there, so no sample
            // is lost or repeated.
            out.add(samples.copyOfRange(from, best + window / 2))
            from = best + window / 2
        }
        // The loop leaves at most cap samples for this last chunk.
        out.add(samples.copyOfRange(from, samples.size))
        return out
    }
}
