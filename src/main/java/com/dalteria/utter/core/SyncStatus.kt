/*
 * Models sync as three setup states without data, plus On carrying its live details.
 */
package com.dalteria.utter.core

/** Where sync stands. */
sealed interface SyncStatus {
    data object Off : SyncStatus

    data object NeedsKey : SyncStatus

    data object NeedsLicense : SyncStatus

    data class On(val lastSync: Long, val includeAi: Boolean, val problem: SyncProblem?) : SyncStatus
}
