package com.dalteria.utter.core

/**
 * Learns words from the user's corrections to a dictation: when a few words of the inserted text
 * are typed over, the new words are what was meant and the old ones what was heard.
 *
 * Pure string logic, no Android types.
 */
object CorrectionLearner {

    /** [corrected] is what the user typed over the words [heard]. */
    data class Correction(val heard: String, val corrected: String)

    /** The longest run of words on either side of one correction. */
    private const val MAX_WORDS = 3

    /**
     * The inserted run [start]..[end] of [original] as it stands in [now], or null when the text
     * around it changed too, so the run can no longer be told apart.
     */
    fun editedRegion(original: String, start: Int, end: Int, now: String): String? {
        if (start < 0 || end > original.length || start > end) return null
        val before = original.substring(0, start)
        val after = original.substring(end)
        if (now.length < before.length + after.length) return null
        if (!now.startsWith(before) || !now.endsWith(after)) return null
        return now.substring(before.length, now.length - after.length)
    }

    /**
     * The words replaced between [inserted] and [edited]: each run of up to [MAX_WORDS] words
     * that was typed over with up to as many other words. Changes of case or punctuation alone,
     * words only added or only deleted, and runs with no letter in the new words are not
     * corrections.
     */
    fun findCorrections(inserted: String, edited: String): List<Correction> {
        val a = words(inserted)
        val b = words(edited)
        val ka = a.map(::key)
        val kb = b.map(::key)
        // Longest common subsequence of the words, compared without case or punctuation.
        val lcs = Array(a.size + 1) { IntArray(b.size + 1) }
        for (i in a.indices.reversed()) for (j in b.indices.reversed()) {
            lcs[i][j] = if (ka[i] == kb[j]) lcs[i + 1][j + 1] + 1 else maxOf(lcs[i + 1][j], lcs[i][j + 1])
        }
        val out = ArrayList<Correction>()
        var i = 0
        var j = 0
        while (i < a.size || j < b.size) {
            if (i < a.size && j < b.size && ka[i] == kb[j]) { i++; j++; continue }
            // A run of differences: walk until the two sides meet again.
            val i0 = i
            val j0 = j
            while (i < a.size || j < b.size) {
                if (i < a.size && j < b.size && ka[i] == kb[j]) break
                if (j < b.size && (i == a.size || lcs[i][j + 1] >= lcs[i + 1][j])) j++ else i++
            }
            val heard = a.subList(i0, i)
            val corrected = b.subList(j0, j)
            if (heard.isEmpty() || corrected.isEmpty() || heard.size > MAX_WORDS || corrected.size > MAX_WORDS) continue
            val term = corrected.joinToString(" ") { it.trim(*PUNCT) }
            if (term.none { it.isLetter() }) continue
            out += Correction(heard.joinToString(" ") { it.trim(*PUNCT) }, term)
        }
        return out
    }

    private val PUNCT = ".,;:!?\"'()[]{}«»“”‘’…".toCharArray()

    private fun words(s: String): List<String> = s.split(Regex("\\s+")).filter { it.trim(*PUNCT).isNotEmpty() }

    private fun key(w: String) = w.trim(*PUNCT).lowercase()
}
