package com.dalteria.utter.core

/**
 * Pure-function logic for phone dictation, kept free of Android APIs so it
 * unit-tests without a device.
 */
object PhoneText {

    /** 16 kHz mono target sample rate: ~1.9 MB of 16-bit PCM per minute. */
    const val TARGET_RATE = 16_000

    /**
     * Tidy a transcript: collapse runs of whitespace, drop fillers, rewrite
     * user-taught terms on word boundaries, capitalise the first character
     * and make sure the text ends in punctuation.
     */
    fun tidy(raw: String, terms: List<Term>): String {
        // Whitespace is collapsed first, so newlines become spaces before fillers and terms are
        // matched.
        var s = OutputCleaner.dropFillers(raw.trim().replace(Regex("\\s+"), " "))
        if (s.isEmpty()) return s
        for (term in terms) {
            val canonical = term.term.trim()
            if (canonical.isEmpty()) continue
            // soundsLike is a comma-separated list. Blank entries are skipped. Terms apply in list
            // order, so later ones see earlier replacements.
            for (heard in term.soundsLike.split(',').map { it.trim() }.filter { it.isNotEmpty() }) {
                // Spaces inside the escaped \Q…\E text split the quote: "chat gpt" becomes
                // \Qchat\E\s+\Qgpt\E.
                val pattern = Regex(
                    "(?<![\\p{L}\\p{N}])" +
                        Regex.escape(heard).replace(" ", "\\E\\s+\\Q") +
                        "(?![\\p{L}\\p{N}])",
                    RegexOption.IGNORE_CASE
                )
                // Each sounds-like spelling is replaced by the canonical term;
                // spaces in it match any run of whitespace.
                s = pattern.replace(s) { canonical }
            }
        }
        s = s.replaceFirstChar { if (it.isLowerCase()) it.titlecase() else it.toString() }
        // Never empty here, since the empty case returned above.
        if (s.last() !in ".!?…:;\"')") s += "."
        return s
    }

    /**
     * Mix interleaved PCM captures to 16 kHz mono. The resample averages the
     * input samples each output sample spans instead of just dropping samples.
     */
    fun toMono16k(pcm: ShortArray, rate: Int, channels: Int): ShortArray {
        val ch = channels.coerceAtLeast(1)
        // A trailing partial frame is dropped.
        val frames = pcm.size / ch
        val mono = ShortArray(frames) { f ->
            var sum = 0
            for (c in 0 until ch) sum += pcm[f * ch + c]
            (sum / ch).toShort()
        }
        if (rate == TARGET_RATE || rate <= 0) return mono
        val ratio = rate.toDouble() / TARGET_RATE
        val out = ShortArray((frames / ratio).toInt())
        for (i in out.indices) {
            val start = (i * ratio).toInt()
            // The lower bound stops division by zero when upsampling. At 8 kHz the ratio is 0.5,
            // so each input sample repeats. At 48 kHz the ratio is 3.0 and each output averages
            // three inputs.
            val end = ((i + 1) * ratio).toInt().coerceIn(start + 1, frames)
            var sum = 0L
            for (f in start until end) sum += mono[f]
            out[i] = (sum / (end - start)).toInt().toShort()
        }
        return out
    }

    /**
     * Join transcribed voice segments into one insertable string. After a
     * sentence end the next part is capitalised; a part starting upper-case
     * after no punctuation gets a period; everything else joins with a space.
     */
    fun joinSegments(parts: List<String>): String {
        var out = ""
        for (raw in parts.map { it.trim() }.filter { it.isNotEmpty() }) {
            var part = raw
            when {
                out.isEmpty() -> out = part
                out.last() in ".!?…" -> {
                    if (part.isNotEmpty()) part = part[0].titlecase() + part.substring(1)
                    out += " $part"
                }
                // With no punctuation before it, an upper-case part starts a new sentence:
                // ["hello", "World"] gives "hello. World". A leading digit is not upper case, so
                // it joins with a space.
                out.last() in ",;:" || !part.first().isUpperCase() -> out += " $part"
                else -> out += ". $part"
            }
        }
        return out
    }

    /** Little-endian 16-bit PCM bytes. */
    fun toBytes(samples: ShortArray): ByteArray {
        val out = ByteArray(samples.size * 2)
        samples.forEachIndexed { i, s ->
            out[i * 2] = (s.toInt() and 0xff).toByte()
            // The mask drops sign bits from the arithmetic shift, so -1 becomes ff ff.
            out[i * 2 + 1] = (s.toInt() shr 8 and 0xff).toByte()
        }
        return out
    }

    /**
     * Do the two texts have the same words, ignoring case and punctuation?
     */
    fun sameWords(a: String, b: String): Boolean {
        // "Hello, world!" and "hello world" both become "hello world".
        fun norm(s: String) = s.lowercase()
            .replace(Regex("[^\\p{L}\\p{N}]+"), " ").trim()
        return norm(a) == norm(b)
    }
}
