package com.dalteria.utter.core

/**
 * A failed dictation can also be unsent. Only unsentAudio decides isUnsent; error has no effect on
 * it.
 */
data class HistoryEntry(
    val time: Long,
    val text: String,
    val app: String,
    val seconds: Double,
    val costUsd: Double,
    val model: String,
    val latencyMs: Long = 0,
    val tier: String = "",
    /** File name of a recording that has not been sent yet. Empty otherwise. */
    val unsentAudio: String = "",
    /** Kind of failure for this dictation. Empty when there was none. */
    val error: String = "",
) {
    /** A recording is still waiting to be sent. */
    val isUnsent get() = unsentAudio.isNotEmpty()
}
