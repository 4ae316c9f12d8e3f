package com.dalteria.utter.core

/**
 * Usage counts for a stretch of time. Any period's totals are the sum of its days.
 */
data class UsageTotals(
    val dictations: Int = 0,
    val words: Int = 0,
    val audioSeconds: Double = 0.0,
    val costUsd: Double = 0.0,
) {
    /**
     * Sum field by field, so UsageTotals() is the identity each fold starts from.
     */
    operator fun plus(o: UsageTotals) = UsageTotals(
        dictations + o.dictations,
        words + o.words,
        audioSeconds + o.audioSeconds,
        costUsd + o.costUsd,
    )

    /** Seconds these words take to type on a phone, at [TYPING_WPM] words a minute. */
    val typingSeconds: Int get() = words * 60 / TYPING_WPM

    /** Typing time less talking time; never below zero. */
    val secondsSaved: Int get() = (typingSeconds - audioSeconds.toInt()).coerceAtLeast(0)

    companion object {
        const val TYPING_WPM = 40
    }
}
