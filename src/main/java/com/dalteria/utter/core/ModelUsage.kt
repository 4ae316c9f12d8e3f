package com.dalteria.utter.core

/** Per-model usage: requests, audio and text input tokens, output tokens,
 *  and estimated cost in USD. */
data class ModelUsage(
    val requests: Int = 0,
    val audioIn: Long = 0,
    val textIn: Long = 0,
    val out: Long = 0,
    val costUsd: Double = 0.0,
) {
    /**
     * Adds field by field, so usage from several requests or models sums with +.
     */
    operator fun plus(o: ModelUsage) = ModelUsage(
        requests + o.requests, audioIn + o.audioIn, textIn + o.textIn,
        out + o.out, costUsd + o.costUsd,
    )
}
