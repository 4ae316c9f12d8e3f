package com.dalteria.utter.core

import kotlin.ranges.coerceIn

/**
 * The day-count of the 7-day trial. Pure and static so it's testable without Android's clock.
 *
 * It takes a `wall` and a `latestSeen` reading of "now" and uses the LARGER, so setting the device
 * clock back can't un-expire a trial.
 */
object TrialClock {

    /** The trial's reference "now" after the clock-rollback guard. */
    fun effectiveNow(wall: Long, latestSeen: Long): Long = maxOf(wall, latestSeen)

    /**
     * Whole trial days left of 7, rounded UP (a fresh trial reads "7 days left", not "6"), clamped
     * to 1..7 while the trial runs, and 0 once it has ended.
     */
    fun daysLeft(firstLaunch: Long, now: Long): Int {
        val endsAt = firstLaunch + 7 * 86_400_000L
        if (now >= endsAt) return 0
        val remainingMs = endsAt - now
        // Integer ceiling: exactly 6 days left reads 6, but 6 days plus 1 ms reads 7. A now before
        // firstLaunch would exceed 7, so the clamp caps it.
        val days = ((remainingMs + 86_400_000L - 1) / 86_400_000L).toInt() // ceil
        return days.coerceIn(1, 7)
    }
}
