package com.dalteria.utter.core

/**
 * Outcome of a pull.
 *
 * @property active whether cloud sync is active for this user.
 * @property version server snapshot version.
 * @property data encrypted snapshot blob, or null when there is none.
 * @property keyMatches whether the local key matches the server's; null when there is nothing to judge against.
 */
data class SyncPull(
    val active: Boolean,
    val version: Long = 0,
    val data: String? = null,
    val keyMatches: Boolean? = null,
    // when and on which platform the snapshot was last written
    val updatedAt: Long = 0L,
    val updatedPlatform: LicensePlatform? = null
)
