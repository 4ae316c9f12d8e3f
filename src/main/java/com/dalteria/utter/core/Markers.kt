package com.dalteria.utter.core

/** Resolves the `⟦S1⟧` snippet placeholders in Gemini output. Markers whose
 *  snippet is missing expand to empty; stray brackets are stripped. */
object Markers {
    private val marker = Regex("⟦S(\\d+)⟧")

    fun apply(text: String, snippets: List<Snippet>): String =
        marker.replace(text) { m ->
            val n = m.groupValues[1].toInt()
            // Markers are 1-based. ⟦S0⟧ and numbers past the snippet list expand to empty.
            snippets.getOrNull(n - 1)?.text.orEmpty()
        }.replace("⟦", "").replace("⟧", "").trim()
}
