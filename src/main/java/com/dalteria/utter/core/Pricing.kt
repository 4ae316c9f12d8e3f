package com.dalteria.utter.core

/**
 * Per-model Gemini pricing for the cost tracker, in USD per million tokens.
 * Priority requests cost 1.8x.
 */
object Pricing {
    const val PRIORITY_MULTIPLIER = 1.8

    private val rates = mapOf(
        "gemini-3.5-flash-lite" to Rate(0.30, 0.30, 2.50),
        "gemini-3.1-flash-lite" to Rate(0.25, 0.50, 1.50),
        "gemini-3.8-flash" to Rate(0.75, 0.75, 3.75),
        "gemini-3-flash-preview" to Rate(0.50, 1.00, 3.00),
        "gemini-2.5-flash" to Rate(0.30, 1.00, 2.50),
        "gemini-2.5-flash-lite" to Rate(0.10, 0.30, 0.40),
    )

    /** Longest matching model prefix wins; unknown models use gemini-3.8-flash. */
    fun rateFor(model: String): Rate {
        val m = model.removePrefix("models/")
        // Longest prefix: "gemini-2.5-flash-lite-x" matches both 2.5 keys, and
        // "gemini-2.5-flash-lite" wins.
        return rates.entries.filter { m.startsWith(it.key) }
            .maxByOrNull { it.key.length }?.value
            ?: rates.getValue("gemini-3.8-flash")
    }

    fun cost(model: String, u: TokenUsage, priority: Boolean = false): Double {
        val r = rateFor(model)
        // On gemini-2.5-flash, 1,000 audio tokens cost 1,000 × 1.00 / 1e6 = $0.001, or $0.0018
        // with priority.
        val usd = (u.audioInputTokens * r.audioIn + u.textInputTokens * r.textIn +
            u.outputTokens * r.out) / 1_000_000.0
        return if (priority) usd * PRIORITY_MULTIPLIER else usd
    }

    /**
     * Fields are textIn, audioIn, out. The map above passes them by position, so their order
     * matters.
     */
    data class Rate(val textIn: Double, val audioIn: Double, val out: Double)
}
