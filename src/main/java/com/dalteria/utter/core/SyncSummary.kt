package com.dalteria.utter.core

/** Summary of the on-disk state. */
data class SyncSummary(
    val style: Style?,
    val bullet: String?,
    val language: String?,
    val words: Int,
    val snippets: Int,
    val hasAi: Boolean,
    val changedOn: LicensePlatform?,
    val changedAt: Long,
)
