package com.dalteria.utter.core

import android.content.Context

import java.io.File
import java.time.LocalDate
import java.time.temporal.WeekFields
import java.util.Locale

import org.json.JSONObject

/**
 * On-disk per-day usage ledger, keyed by ISO local date in a single SafeFile. Writes and reads are
 * serialized under [lock]. Each record also rolls [tokens] into [model]'s slice of the day (see
 * [UsageDays]) and prunes days older than [UsageDays.KEEP_DAYS] so usage.json stays bounded. All
 * date math is in UsageDays; this file is only the synchronized disk seam. Corrupt files are moved
 * aside via [SafeFile] and treated as empty.
 */
class UsageStore(context: Context) {
    private val file = File(context.filesDir, "usage.json")
    private val lock = Any()

    fun record(
        words: Int,
        audioSeconds: Double,
        costUsd: Double,
        model: String? = null,
        tokens: TokenUsage? = null,
        day: LocalDate = LocalDate.now(),
    ) {
        // The read, merge and write happen under one lock, so two concurrent records can't drop
        // each other's increment.
        synchronized(lock) {
            // With KEEP_DAYS 400, the kept range starts at day minus 400 inclusive. Earlier keys
            // are pruned.
            val cutoffDay = day.minusDays(UsageDays.KEEP_DAYS).toString()
            val updated = UsageDays.add(
                read(), day.toString(), words, audioSeconds, costUsd,
                model, tokens, cutoffDay,
            )
            SafeFile.write(file, updated)
        }
    }

    /** First day of the locale's week through [today]. */
    fun thisWeek(today: LocalDate = LocalDate.now()): UsageTotals {
        // Setting day-of-week to 1 moves to the locale's first weekday. In a Sunday-start locale a
        // Wednesday goes back 3 days; in a Monday-start locale it goes back 2.
        val dow = WeekFields.of(Locale.getDefault()).dayOfWeek()
        return between(today.with(dow, 1L), today)
    }

    fun thisMonth(today: LocalDate = LocalDate.now()): UsageTotals =
        between(today.withDayOfMonth(1), today)

    /** Rolling 30-day window ending [today] inclusive (today counts as one day). */
    fun last30Days(today: LocalDate = LocalDate.now()): UsageTotals =
        between(today.minusDays(29), today)

    /** Every recorded day. */
    fun allTime(): UsageTotals = synchronized(lock) { UsageDays.all(read()) }

    /**
     * Reads take the same lock as record, so they never interleave with a write.
     */
    private fun between(from: LocalDate, to: LocalDate): UsageTotals = synchronized(lock) {
        UsageDays.between(read(), from.toString(), to.toString())
    }

    private fun read(): String? {
        val raw = SafeFile.read(file) ?: return null
        return try {
            // The parse only validates, and the raw text is returned unchanged. On failure the
            // file is quarantined, and the next record starts a fresh ledger.
            JSONObject(raw)
            raw
        } catch (_: Exception) {
            SafeFile.quarantine(file)
            null
        }
    }
}
