package com.dalteria.utter.core

/** A word as sync carries it: the shared entry fields plus a tombstone.
 *  A deletion is kept as an entry with a timestamp, so it can win against
 *  an older live copy on another device. */
data class SyncWord(
    val term: String,
    val soundsLike: String,
    val learned: Boolean,
    val at: Long,
    val deleted: Boolean = false,
)
