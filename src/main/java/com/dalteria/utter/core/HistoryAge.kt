package com.dalteria.utter.core

/** Pure maths behind the history-retention setting. */
object HistoryAge {
    /* The setting only offers 1..MAX_DAYS, and the default matches the cap.
     *
     * Unsent dictations never expire (see [expired]): pruning one would lose its audio.
     */
    private const val DAY_MS = 86_400_000L
    const val DEFAULT_DAYS = 30
    const val MAX_DAYS = 30

    /**
     * Stored values outside the range are pulled in: 0 becomes 1 and 45 becomes 30. expired()
     * doesn't clamp, and treats days ≤ 0 as never expiring.
     */
    fun clamp(days: Int): Int = days.coerceIn(1, MAX_DAYS)

    fun label(days: Int): String = if (days == 1) "1 day" else "$days days"

    /** Has this dictation aged out? Never when [unsent]: pending audio is recovery data. */
    fun expired(timeMs: Long, nowMs: Long, days: Int, unsent: Boolean = false): Boolean =
        !unsent && days > 0 && nowMs - timeMs > days * DAY_MS
}
