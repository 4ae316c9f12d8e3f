package com.dalteria.utter.core

import java.io.File

/**
 * A finished recording made by Recorder.
 */
data class Recording(
    val file: File,
    val mimeType: String,
    val durationMs: Long,
    /** Highest amplitude seen, 0..32767. */
    val peakAmplitude: Int
)
