package com.dalteria.utter.core

/**
 * One snippet in the cloud vault, carrying the timing needed to merge with another device's copy.
 * A tombstone ([deleted]) marks a removed snippet.
 */
data class SyncSnippet(
    val trigger: String,
    val text: String,
    /** last-modified time */
    val at: Long,
    val deleted: Boolean = false
)
