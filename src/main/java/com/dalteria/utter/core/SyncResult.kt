/*
 * Lists each way an explicit sync call can end; because it is sealed, callers branching with when
 * must cover every outcome.
 */
package com.dalteria.utter.core

/** Outcome of an explicit sync call. */
sealed interface SyncResult {
    /** cloud sync is off */
    data object Off : SyncResult

    /** user has no active license */
    data object NotLicensed : SyncResult

    /** the key is missing or wrong */
    data object NeedsKey : SyncResult

    /** couldn't reach the server */
    data object Network : SyncResult

    /** both sides were up to date; nothing changed */
    data object NothingSynced : SyncResult

    /**
     * Unlike NothingSynced, something was synced; changedHere flags whether this side changed.
     */
    data class Ok(val changedHere: Boolean) : SyncResult

    data class Problem(val problem: SyncProblem) : SyncResult
}
