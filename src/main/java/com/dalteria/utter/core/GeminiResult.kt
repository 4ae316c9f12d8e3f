package com.dalteria.utter.core

data class GeminiResult(
    val text: String,
    val usage: TokenUsage,
    val model: String,
    val finishReason: String,
    /** The service tier these tokens were billed at; [cost] prices from this. */
    val serviceTier: String = "",
    /** The provider's own dollar figure when it reports the charge directly.
     *  Null = derive the figure from [usage] and [Pricing]. */
    val costUsd: Double? = null,
) {
    /**
     * A reported costUsd, even 0.0, wins over pricing. Only the exact tier "priority" gets
     * priority rates.
     */
    fun cost(): Double = costUsd ?: Pricing.cost(model, usage, priority = serviceTier == "priority")
}
