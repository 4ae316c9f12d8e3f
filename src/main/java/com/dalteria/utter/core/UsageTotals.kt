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
}
