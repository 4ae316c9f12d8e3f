package com.dalteria.utter.core

/**
 * Pure-function text cleanup. Two stages:
 *
 * 1. Model-output cleanup: stray markdown fences/bullets/bold, preamble
 *    chatter, and the `<<EMPTY>>` sentinel.
 * 2. Filler removal: "uh"/"um" and their elongated spellings, when followed
 *    by a hesitation mark (comma or ellipsis).
 */
object OutputCleaner {

    // Hesitation words: "Uuuuh", "Uuhm", "Erm", "Hmm". Lead-ins are only
    // matched at the very start or after a sentence end, and only when
    // followed by a comma or an ellipsis.
    private const val FILLER = "(?:u+m+|u+h+|u+h+m+|e+r+m+|h+m+)"
    /**
     * Without a multiline flag, ^ and $ here mean the whole reply, so only a fence opening the
     * reply and one closing it are removed. Fences in the middle stay.
     */
    private val fence = Regex("^```[a-zA-Z]*\\s*\\n?|\\n?```$")
    private val markdownBullet = Regex("(?m)^[ \\t]*[-*][ \\t]+")
    private val bold = Regex("\\*\\*(.+?)\\*\\*")
    private val preamble = Regex(
        "^(here(?:'s| is) (?:the )?(?:transcription|transcript|text)[^:\\n]*:)\\s*",
        RegexOption.IGNORE_CASE
    )

    // --- filler removal ---

    /** Sentence start, hesitation, comma/ellipsis: "Uuh, " / ". Uuh... " */
    private val leadFiller = Regex(
        "(?im)(^|[.!?…]\\s+)$FILLER(?:,|\\.{2,}|…)\\s*(\\p{L})?"
    )
    /** Mid-sentence ", uh, " / ", uhh… " set off by punctuation. */
    private val midFiller = Regex(
        "(?i),\\s*\\b${FILLER}\\b(?:,|\\.{2,}|…)\\s*"
    )
    /** ", uhm." — filler right before the sentence end; the punctuation is kept. */
    private val tailFiller = Regex(
        "(?i),\\s*\\b${FILLER}\\b\\s*([.!?])"
    )

    fun dropFillers(text: String): String {
        var out = text
        // The letter after the filler is consumed and re-emitted in upper case: "Uh, so" becomes
        // "So". With no letter, group 2 is empty and nothing is added.
        out = leadFiller.replace(out) { m ->
            m.groupValues[1] + m.groupValues[2].uppercase()
        }
        // Mid runs before tail so ", uh..." goes whole here, rather than tail reading its first
        // dot as the sentence end.
        out = midFiller.replace(out, " ")
        out = tailFiller.replace(out, "$1")
        return out
    }

    fun clean(raw: String, bullet: String): String {
        var s = raw.trim()
        // A sentinel anywhere in the reply empties the whole result, not just that part.
        if (s.isEmpty() || s.contains("<<EMPTY>>")) return ""
        // Strip a wrapping ``` fence around the whole reply.
        s = fence.replace(s, "").trim()
        // Chat preamble ("Here's the transcription:").
        s = preamble.replace(s, "")
        // Bold markers -> plain text.
        s = bold.replace(s, "$1")
        // Runs after the preamble is stripped, so a filler that starts the real text sits at ^ and
        // still counts as a lead-in.
        s = dropFillers(s)
        // Some models emit `* ` or `- ` bullets despite being told to use one.
        s = markdownBullet.replace(s, "$bullet ")
        // The model wrapped the whole reply in straight quotes.
        if (s.length >= 2 && s.first() == '"' && s.last() == '"' &&
            s.count { it == '"' } == 2) {
            // Only exactly two quotes counts as wrapping, so "a" and "b" is left as is.
            s = s.substring(1, s.length - 1).trim()
        }
        // Collapse 3+ newlines to a single blank line, keeping \n\n paragraphs.
        s = Regex("\\n{3,}").replace(s, "\n\n")
        // Strip trailing whitespace per line.
        s = s.lineSequence().joinToString("\n") { it.trimEnd() }.trim()
        return s
    }
}
