package com.dalteria.utter.core

/**
 * Token counts for one dictation. Rolled up per model into the day's usage (see [UsageDays]).
 */
data class TokenUsage(
    val audioInputTokens: Int = 0,
    val textInputTokens: Int = 0,
    val outputTokens: Int = 0,
)
