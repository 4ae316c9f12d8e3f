package com.dalteria.utter.core

/**
 * The monthly spending cap - pure logic, no Android dependencies. It answers two
 * questions: *how loaded are we* and *what do we call this amount*.
 */
object SpendCap {

    enum class Level { OK, WARN, STOP }

    /** Dollar values the budget slider snaps to. Index 0 is "Off" (no limit). */
    val CHOICES = listOf(0.0, 0.50, 1.0, 2.0, 3.0, 4.0, 5.0)

    /** Where spending sits against a cap. Warns from 80% of it. */
    fun level(spentUsd: Double, capUsd: Double): Level = when {
        capUsd <= 0 -> Level.OK        // no cap is set
        spentUsd >= capUsd -> Level.STOP
        // Warns from 80% of the cap. A $2 cap warns from $1.60 and stops at $2.
        spentUsd >= capUsd * 0.8 -> Level.WARN
        else -> Level.OK
    }

    /** A tick's label as you'd say it: "Off", "50¢", "$2". */
    fun label(capUsd: Double): String = when {
        capUsd <= 0 -> "Off"
        // Whole cents only, so 0.50 reads "50¢".
        capUsd < 1.0 -> "${(capUsd * 100).toInt()}¢"
        else -> "$${capUsd.toInt()}"
    }

    /**
     * Snap a saved value onto the nearest tick at or below it. Cent-level values (3¢)
     * are below the smallest tick, so they read as the bottom tick rather than "Off".
     */
    fun snap(capUsd: Double): Double {
        if (capUsd <= 0) return 0.0
        // The 1e-9 absorbs float error so a saved 2.0 stays 2.0. 0.03 is below every tick and
        // falls back to 0.50; 2.7 snaps down to 2.0.
        return CHOICES.drop(1).lastOrNull { it <= capUsd + 1e-9 } ?: CHOICES[1]
    }
}
